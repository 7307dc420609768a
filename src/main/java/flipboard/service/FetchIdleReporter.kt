package flipboard.service

import app.json.JsonParser
import flipboard.model.TocSection
import flipboard.util.CrashReporter

/** Reports a section whose feed came back empty (once per section and run), with what the section was. */
object FetchIdleReporter {
    private val reported = HashSet<String>()

    fun report(section: TocSection, remoteId: String, favorite: Boolean) {
        if (reported.add(remoteId)) {
            CrashReporter.recordNonFatal(IllegalStateException("Empty feed"), "Section $remoteId (favorite: $favorite): " + JsonParser.toJson(section))
        }
    }
}
