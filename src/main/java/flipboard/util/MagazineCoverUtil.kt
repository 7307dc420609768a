package flipboard.util

import flipboard.model.Magazine
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager

/** A magazine's cover: set back to the server's choice (no cover item of the owner's choosing). */
object MagazineCoverUtil {
    val logger: FlipLogger = FlipLogger.getOrCreate("magazine_cover")

    /** [callback] is told on the main thread. */
    fun resetCover(magazine: Magazine, callback: FlapClient.Callback<Map<String, Any>>) {
        val manager = FlipboardManager.instance
        manager.flapClient.promoteCoverItem(manager.user, magazine.magazineTarget, null, object : FlapClient.Callback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) = manager.postOnMainThread { callback.onSuccess(result) }

            override fun onError(message: String) = manager.postOnMainThread { callback.onError(message) }
        })
    }
}
