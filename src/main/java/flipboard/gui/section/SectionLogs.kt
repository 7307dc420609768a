package flipboard.gui.section

import flipboard.util.FlipLogger

/** The logs of the section screens (on when turned on in the debug settings). */
val paginatorLog: FlipLogger = FlipLogger.getOrCreate("paginator")
val sectionLogger: FlipLogger = FlipLogger.getOrCreate("section")
