package flipboard.media

import android.content.ComponentName
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Plays the audio of one item at a time in [MediaPlaybackService] (bound through a media browser on the first play;
 * play and pause go as custom actions), and tells its listeners which item (id) plays or stopped, as the service's
 * media session reports it.
 */
class AudioPlayer {
    private var browser: MediaBrowserCompat? = null
    private var controller: MediaControllerCompat? = null
    private var pending: (() -> Unit)? = null
    private var currentId: String? = null
    private val listeners = mutableListOf<(String, Boolean) -> Unit>()

    private val sessionCallback = object : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            currentId?.let { notifyListeners(it, isPlaying(state)) }
        }

        override fun onSessionDestroyed() = disconnect()
    }

    private val connectionCallback = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            val session = browser ?: return
            val c = MediaControllerCompat(FlipboardManager.instance.appContext, session.sessionToken)
            c.registerCallback(sessionCallback)
            controller = c
            pending?.invoke()
            pending = null
        }

        override fun onConnectionSuspended() = disconnect()

        override fun onConnectionFailed() = disconnect()
    }

    fun isPlaying(item: AudioItem<FeedItem>): Boolean = currentId == item.id && isPlaying(controller?.playbackState)

    /** Plays [item] (seen in [section]) from where it was paused, or from the start when another item played. */
    fun play(item: AudioItem<FeedItem>, section: Section) {
        val previous = currentId
        currentId = item.id
        if (previous != null && previous != item.id) notifyListeners(previous, false)
        if (previous == item.id && controller?.playbackState?.state == PlaybackStateCompat.STATE_PAUSED) {
            send(ACTION_RESUME, null)
        } else {
            send(ACTION_PLAY_URI, Bundle().apply {
                putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, item.title)
                putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, item.artist ?: item.source)
                putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, item.albumArtImage?.largestAvailableUrl)
                putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, item.audioUrl)
            })
        }
        UsageEvent.create(UsageEvent.EventAction.playback, UsageEvent.EventCategory.item)
            .set(UsageEvent.CommonEventData.item_id, item.id)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .submit()
    }

    fun pause() {
        if (controller != null) send(ACTION_PAUSE, null)
    }

    fun addPlaybackListener(listener: (String, Boolean) -> Unit) {
        listeners += listener
    }

    fun removePlaybackListener(listener: (String, Boolean) -> Unit) {
        listeners -= listener
    }

    /** Sends [action] to the service, connecting to it first if need be. */
    private fun send(action: String, extras: Bundle?) {
        val connected = browser?.takeIf { controller != null }
        if (connected != null) return connected.sendCustomAction(action, extras, null)
        pending = { browser?.sendCustomAction(action, extras, null) }
        if (browser == null) {
            val context = FlipboardManager.instance.appContext
            browser = MediaBrowserCompat(context, ComponentName(context, MediaPlaybackService::class.java), connectionCallback, null)
                .also { it.connect() }
        }
    }

    private fun disconnect() {
        controller?.unregisterCallback(sessionCallback)
        controller = null
        browser?.disconnect()
        browser = null
        currentId?.let { notifyListeners(it, false) }
    }

    /** Playing, or about to (loading what it will play). */
    private fun isPlaying(state: PlaybackStateCompat?): Boolean =
        state?.state == PlaybackStateCompat.STATE_PLAYING || state?.state == PlaybackStateCompat.STATE_BUFFERING

    private fun notifyListeners(itemId: String, playing: Boolean) = listeners.toList().forEach { it(itemId, playing) }

    companion object {
        /** The custom actions that [MediaPlaybackService] takes from the player. */
        const val ACTION_PLAY_URI = "flipboard.media.PLAY_URI"
        const val ACTION_PAUSE = "flipboard.media.PAUSE"
        const val ACTION_RESUME = "flipboard.media.RESUME"
    }
}
