package flipboard.service

import flipboard.model.ConfigSetting

/** Holds the app's config settings ([ConfigSetting], the server's config.json fields with their defaults). */
object ConfigSettings {
    @JvmStatic
    val instance: ConfigSetting = ConfigSetting()
}
