package flipboard.media

import android.media.MediaPlayer
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Plays the audio of one item at a time in the app, and tells its listeners which item (id) plays or stopped. */
class AudioPlayer {
    private var player: MediaPlayer? = null
    private var currentId: String? = null
    private val listeners = mutableListOf<(String, Boolean) -> Unit>()

    fun isPlaying(item: AudioItem<FeedItem>): Boolean = currentId == item.id && player?.isPlaying == true

    /** Plays [item] (seen in [section]) from where it was paused, or from the start when another item played. */
    fun play(item: AudioItem<FeedItem>, section: Section) {
        val current = player
        if (current != null && currentId == item.id) {
            current.start()
            notifyListeners(item.id, true)
            return
        }
        stop()
        currentId = item.id
        player = MediaPlayer().apply {
            setDataSource(item.audioUrl)
            setOnPreparedListener { it.start(); notifyListeners(item.id, true) }
            setOnCompletionListener { notifyListeners(item.id, false) }
            prepareAsync()
        }
        UsageEvent.create(UsageEvent.EventAction.playback, UsageEvent.EventCategory.item)
            .set(UsageEvent.CommonEventData.item_id, item.id)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .submit()
    }

    fun pause() {
        player?.takeIf { it.isPlaying }?.pause()
        currentId?.let { notifyListeners(it, false) }
    }

    private fun stop() {
        player?.release()
        player = null
        currentId?.let { notifyListeners(it, false) }
        currentId = null
    }

    fun addPlaybackListener(listener: (String, Boolean) -> Unit) {
        listeners += listener
    }

    fun removePlaybackListener(listener: (String, Boolean) -> Unit) {
        listeners -= listener
    }

    private fun notifyListeners(itemId: String, playing: Boolean) = listeners.toList().forEach { it(itemId, playing) }
}
