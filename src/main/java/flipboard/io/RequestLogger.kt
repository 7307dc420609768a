/*
 * Records finished API requests as JSON files in a cache subdirectory for debugging, through an
 * OkHttp interceptor that copies and decodes the response body without consuming it. saveEntry
 * writes each entry and then trims the folder to the 50 newest files, and loadEntries reads the
 * files back newest first. Failures while building an entry are stored in the entry instead of
 * failing the request. The request's own outcome, a response or an IOException, is passed on
 * unchanged.
 */
package flipboard.io

import app.json.JsonSerializationWrapper
import flipboard.model.RequestLogEntry
import flipboard.service.FlipboardManager
import flipboard.util.FlipLogger
import java.io.File
import java.io.IOException
import java.util.Comparator
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import okhttp3.Interceptor
import okhttp3.Response

object RequestLogger {
    /**
     * If a plain file holds the directory's name, it is deleted first so mkdirs can create the
     * folder.
     */
    private val logDir = File(FlipboardManager.instance.appContext.cacheDir, "requestLogs").apply {
        if (isFile) delete()
        mkdirs()
    }

    /**
     * Orders by descending lastModified; the elements are cast to File.
     */
    class NewestFirstComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T) = compareValues((o2 as File).lastModified(), (o1 as File).lastModified())
    }

    class NewestFirstTrimComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T) = compareValues((o2 as File).lastModified(), (o1 as File).lastModified())
    }

    fun loadEntries(): List<RequestLogEntry> {
        // A null listing yields an empty list, and files read back as null are dropped by
        // mapNotNull.
        val listFiles = logDir.listFiles() ?: return listOf()
        return listFiles.sortedWith(NewestFirstComparator())
                .mapNotNull { JsonSerializationWrapper.readFromFile(it, RequestLogEntry::class.java) }
    }

    val interceptor = Interceptor {
        val request = it.request()
        val entry = RequestLogEntry()
        entry.url = request.url.toString()
        entry.startTimeUTC = System.currentTimeMillis()
        var response: Response? = null
        var ioException: IOException? = null
        // An IOException is held back so the entry can record it before it is rethrown at the end.
        try {
            response = it.proceed(request)
            // Read again after proceed, since the response's request can carry a different final
            // URL, for example after a redirect.
            entry.url = response.request.url.toString()
        } catch (ioe: IOException) {
            ioException = ioe
        }
        // Only entries flagged as API requests are built and saved; other requests pass through
        // without a log file.
        if (entry.isFlipboardApiRequest) {
            try {
                entry.flJobId = FlipboardManager.instance.networkManager.getFlJobId(response)
                entry.httpMethod = request.method
                if (ioException != null) {
                    entry.response = androidx.collection.ArrayMap<Any, Any?>().apply { put("exception", ioException) }
                } else if (response != null) {
                    entry.statusCode = response.code
                    // peekBody copies up to the given byte count without consuming the original
                    // body, so the caller can still read it; Int.MAX_VALUE buffers the whole body.
                    val peekBody = response.peekBody(Int.MAX_VALUE.toLong())
                    entry.responseSizeBytes = peekBody.contentLength()
                    var content = peekBody.byteStream()
                    val contentEncoding = response.header("Content-Encoding")
                    // Unlike openResponseStream, an unknown encoding is left undecoded here rather
                    // than raising an error.
                    if (contentEncoding != null) {
                        if (contentEncoding.startsWith("gzip", true)) {
                            content = GZIPInputStream(content)
                        } else if (contentEncoding.startsWith("deflate", true)) {
                            content = InflaterInputStream(content)
                        }
                    }
                    // updateFeed responses are read as a stream of separate objects and stored as
                    // a list under "streamed". An OutOfMemoryError there is replaced by a note in
                    // the entry.
                    if (entry.url.contains("updateFeed")) {
                        JsonSerializationWrapper.streamObjects(content, Map::class.java).use {
                            try {
                                entry.response = androidx.collection.ArrayMap<Any, Any?>().apply {
                                    put("streamed", it.asSequence().toList())
                                }
                            } catch (e: OutOfMemoryError) {
                                FlipLogger.MAIN.error("Out of memory parsing network request response for debugging %-E", e)
                                entry.response = androidx.collection.ArrayMap<Any, Any?>().apply {
                                    put("client-side error", "out of memory while parsing for this log entry")
                                }
                            }
                        }
                    } else {
                        entry.response = JsonSerializationWrapper.parse(content, Map::class.java)
                    }
                }
            } catch (e: Exception) { // Don't fail the request if its log entry couldn't be built
                // Any other failure while building the entry becomes a "client-side error" note
                // holding the exception message.
                FlipLogger.MAIN.debug("Request was: ${entry.url} %-E", e)
                entry.response = androidx.collection.ArrayMap<Any, Any?>().apply { put("client-side error", e.message) }
            }
            entry.finished = true
            saveEntry(entry)
        }
        // Rethrows the original IOException. Otherwise proceed returned normally, and response is
        // the value handed back down the chain.
        ioException?.run { throw this }
        response!!
    }

    /**
     * Synchronized so that writes and trims from concurrent requests run one at a time.
     */
    @Synchronized private fun saveEntry(entry: RequestLogEntry) {
        // The file name joins the start time and the save time in milliseconds; any existing file
        // with that name is removed before writing.
        val name = "${entry.startTimeUTC}-${System.currentTimeMillis()}.json"
        val tmpFile = File(logDir, name).apply { delete() }
        // After writing, every file beyond the 50 newest by lastModified is deleted.
        JsonSerializationWrapper.writeToFile(entry, tmpFile)

        // Keep only the 50 newest log files
        logDir.listFiles()?.sortedWith(RequestLogger.NewestFirstTrimComparator())?.drop(50)?.forEach({ it.delete() })
    }
}
