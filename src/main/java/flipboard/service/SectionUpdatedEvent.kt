package flipboard.service

/** A section's own details (a board's title or description) were changed by the user and saved on the server. */
class SectionUpdatedEvent(target: UserSession, val section: Section) : TargetHolder(target)
