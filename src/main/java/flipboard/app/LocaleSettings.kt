package flipboard.app

import flipboard.service.FlipboardManager
import java.util.Locale

/** The locales the app asks the server's content for. */
object LocaleSettings {

    /** The locale picked in the settings ("locale_override"), else the device's (as en_US). */
    @JvmStatic
    fun getLocale(): String =
        FlipboardManager.instance.sharedPreferences.getString("locale_override", null) ?: Locale.getDefault().toString()

    /** The locale of the content guide edition the user picked ("content_guide_locale"), or null for the default one. */
    @JvmStatic
    fun getContentGuideLocale(): String? =
        FlipboardManager.instance.sharedPreferences.getString("content_guide_locale", null)
}
