package core.util

import android.net.Uri
import android.text.Html
import android.webkit.MimeTypeMap
import java.io.File
import java.net.URLEncoder

/** URL and content-type helpers for requests to the server and links in items. */
object HttpUtil {

    @JvmStatic
    fun urlEncode(text: String?): String = if (text == null) "" else URLEncoder.encode(text, "UTF-8")

    /** The plain text of an HTML fragment. */
    @JvmStatic
    fun stripHTML(html: String?): String? = html?.let { Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY).toString().trim() }

    @JvmStatic
    fun getHost(url: String?): String? = url?.let { Uri.parse(it).host }

    /** The file extension of a URL or path, without the dot, or null. */
    @JvmStatic
    fun getExtension(url: String?): String? {
        val path = url?.let { Uri.parse(it).path } ?: return null
        val dot = path.lastIndexOf('.')
        return if (dot < 0 || dot < path.lastIndexOf('/')) null else path.substring(dot + 1).lowercase()
    }

    /** The MIME type of [file] (or, when null, of [extension]). */
    @JvmStatic
    fun getMimeType(file: File?, extension: String?): String? {
        val ext = file?.extension ?: extension ?: return null
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.lowercase())
    }
}
