package flipboard.model

import lib.toolbox.events.EventHub

/** Sections whose title became known or changed (the descriptor with the new title), for the titles shown of them. */
val sectionTitleBus = EventHub<TocSection>()
