package flipboard.util

import flipboard.model.Magazine
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager

/** A magazine's cover: set back to the server's choice (no cover item of the owner's choosing). */
object MagazineCoverUtil {
    val logger: FlipLogger = FlipLogger.getOrCreate("magazine_cover")

    fun resetCover(magazine: Magazine, callback: FlapClient.Callback<Map<String, Any>>) {
        FlipboardManager.instance.flapClient.promoteCoverItem(FlipboardManager.instance.user, magazine.magazineTarget, null, callback)
    }
}
