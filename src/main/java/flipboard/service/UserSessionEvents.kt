package flipboard.service

// The events of a user session, posted on UserSession.events.

/** The user's followed sections changed; [contentsChanged] when sections were added or removed, not only moved. */
class SectionsChangedEvent2 @JvmOverloads constructor(target: UserSession, val contentsChanged: Boolean = true) : TargetHolder(target)

/** The user's sections were reloaded (e.g. the recommended boards were cleared). */
class SectionsChangedEvent(target: UserSession) : TargetHolder(target)

class MagazinesChangedEvent(target: UserSession) : TargetHolder(target)

/** The user's local like and flip counts changed. */
class LocalCountChangedEvent(target: UserSession) : TargetHolder(target)

class UnreadCountChangedEvent(target: UserSession) : TargetHolder(target)

class MutedSourcesChangedEvent(target: UserSession) : TargetHolder(target)

class AccountAddedEvent(target: UserSession, val account: Account) : TargetHolder(target)

class AccountRemovedEvent(target: UserSession) : TargetHolder(target)

/** The user started or stopped following [section]. */
class ItemsContainer(target: UserSession, val section: Section) : TargetHolder(target) {
    operator fun component1() = section
}

/** Moves the user's section at [from] to [to] (positions in [UserSession.sections]) and keeps the new order. */
class MoveSectionTask(private val user: UserSession, private val from: Int, private val to: Int) : Runnable {
    override fun run() {
        val sections = ArrayList(user.sections)
        if (from in sections.indices && to in sections.indices) {
            sections.add(to, sections.removeAt(from))
            user.reorderSections(sections, true)
        }
    }
}

/** The board of the root topic [title] was asked for a magazine ([getSection]) named [subtitle]; the UI creates it. */
class TopicalBoardCreated(target: UserSession, private val section: Section, private val title: String, private val subtitle: String?) : TargetHolder(target) {
    fun getSection() = section
    fun getTitle() = title
    fun getSubtitle() = subtitle
}
/** The user stopped following [section]; screens showing it close. */
class SectionRemoved(target: UserSession, val section: Section) : TargetHolder(target)

/** The user deleted the board [section] stands for; screens showing it close. */
class BoardRemoved(target: UserSession, val section: Section) : TargetHolder(target)
