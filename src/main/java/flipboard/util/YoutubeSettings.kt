package flipboard.util

import flipboard.service.FlipboardManager

/** How YouTube videos are played. */
object YoutubeSettings {
    /** The setting "youtube_player_mode": 0 in a web view (the default), 1 in the YouTube app, 2 in the YouTube player. */
    /** The log of the YouTube player. */
    @JvmField
    val log: FlipLogger = FlipLogger.getOrCreate("youtube")

    @JvmStatic
    fun getPlayerMode(): Int = FlipboardManager.instance.sharedPreferences.getInt("youtube_player_mode", 0)
}
