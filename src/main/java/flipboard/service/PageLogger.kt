package flipboard.service

import flipboard.gui.section.Group
import flipboard.util.FlipLogger

/** Logs the page of a section feed that the user flipped to: its layout and its items (log "pages"). */
object PageLogger {
    private val log = FlipLogger.getOrCreate("pages")

    fun log(pageIndex: Int, groups: List<Group>) {
        val group = groups.getOrNull(pageIndex) ?: return
        log.debug { "page $pageIndex of ${groups.size}: ${group.pageType} ${group.template.name} " + group.items.joinToString { "${it.type} ${it.id}" } }
    }
}
