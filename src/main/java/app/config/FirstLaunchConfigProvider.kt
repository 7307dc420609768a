package app.config

import app.json.JsonParser
import flipboard.model.ConfigFirstLaunch
import flipboard.service.FlipboardManager

/** The first-launch config, read from the app's assets (`first_launch.json`). */
object FirstLaunchConfigProvider {

    private const val CONFIG_FILE = "first_launch.json"

    val config: ConfigFirstLaunch? by lazy {
        FlipboardManager.instance.appContext.assets.open(CONFIG_FILE).use { JsonParser.fromStream(it, ConfigFirstLaunch::class.java) }
    }

    /** Where the install came from (a link's method, section and url, the store's referrer), kept until the activation is logged. */
    var method: String? = null
    var sectionId: String? = null
    var url: String? = null
    var referrer: String? = null

    /** Where the account screen says how the first launch ended: [flipboard.event.LoginFirstLaunchAction] or [flipboard.event.SignUpFirstLaunchAction]. */
    val actionBus = lib.toolbox.events.EventHub<flipboard.event.FirstLaunchAction>()
}
