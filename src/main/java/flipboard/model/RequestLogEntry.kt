package flipboard.model

import common.model.BaseModel
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** One request to the app's servers, as the debug request log keeps it. */
class RequestLogEntry : BaseModel() {
    @JvmField
    var url: String = ""
    @JvmField
    var httpMethod: String? = null
    @JvmField
    var startTimeUTC: Long = 0
    @JvmField
    var statusCode: Int = 0
    @JvmField
    var responseSizeBytes: Long = 0
    /** The server's job id for the request, to find it in the server logs. */
    @JvmField
    var flJobId: String? = null
    /** The parsed answer (or what went wrong getting it). */
    @JvmField
    var response: Any? = null
    @JvmField
    var finished: Boolean = false

    /** Whether it went to the Flap API or the ad server (the requests the log keeps). */
    val isFlipboardApiRequest: Boolean
        get() = url.toHttpUrlOrNull()?.encodedPath?.startsWith(FLAP_API_PATH) == true || isAdApiRequest(url)

    companion object {
        private const val FLAP_API_PATH = "/v1/"
        private const val AD_API_HOST_PREFIX = "adapi."

        @JvmStatic
        fun isAdApiRequest(url: String?): Boolean = url?.toHttpUrlOrNull()?.host?.startsWith(AD_API_HOST_PREFIX) == true
    }
}
