package app.toolbox

import java.net.URLEncoder

/** Encodes links that go inside other links. */
object UrlUtil {

    /** [url] encoded as one URL component (a path segment or query value). */
    @JvmStatic
    fun encodeUrl(url: String): String = URLEncoder.encode(url, "UTF-8")
}
