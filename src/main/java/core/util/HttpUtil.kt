package core.util

import android.net.Uri
import android.text.Html
import android.webkit.MimeTypeMap
import java.io.File
import java.net.URLConnection
import java.net.URLEncoder

/** Helpers for URLs and the HTML and files that come with them. */
object HttpUtil {
    /** The text of [html], without its tags and with its entities decoded. */
    @JvmStatic
    fun stripHTML(html: String): String = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim()

    @JvmStatic
    fun urlEncode(value: String?): String = URLEncoder.encode(value.orEmpty(), "UTF-8")

    @JvmStatic
    fun getHost(url: String?): String? = url?.let { Uri.parse(it).host }

    /** The file extension of the path of [url] (without the dot), or null when it has none. */
    @JvmStatic
    fun getExtension(url: String?): String? {
        val path = url?.let { Uri.parse(it).path } ?: return null
        val name = path.substringAfterLast('/')
        return name.substringAfterLast('.', "").lowercase().ifEmpty { null }
    }

    /** The MIME type of [file] (by its name), else the one for [extension]. */
    @JvmStatic
    fun getMimeType(file: File?, extension: String?): String? =
        file?.let { URLConnection.guessContentTypeFromName(it.name) }
            ?: extension?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }
}
