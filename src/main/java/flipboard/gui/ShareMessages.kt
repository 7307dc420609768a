package flipboard.gui

import android.content.Context
import app.resources.StringResources
import flipboard.model.ConfigService

/** Texts of the share and like actions, in the words of the item's service. */
object ShareMessages {

    /** The like action as the service calls it ("Like", "Favorite", "+1"). */
    @JvmStatic
    fun getLikeText(context: Context, service: ConfigService): String = context.getString(when (service.likeIconStyle) {
        "star" -> StringResources.favorite_button
        "plusOne" -> StringResources.plus_one_button
        else -> StringResources.like_button
    })

    @JvmStatic
    fun getShareErrorMessage(context: Context, service: ConfigService): String =
        context.getString(StringResources.share_error_format, service.displayName())
}
