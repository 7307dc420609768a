package flipboard.media

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector

/**
 * Lets the media session of [MediaPlaybackService] play a URI (`playFromUri`/`prepareFromUri`) and describes what
 * plays from the extras given with it (the MediaMetadataCompat keys: title, artist, art URI), which the
 * now-playing notification shows.
 */
class FlipListener(private val context: Context, private val player: ExoPlayer) :
    MediaSessionConnector.PlaybackPreparer, MediaSessionConnector.MediaMetadataProvider {

    private var extras: Bundle? = null

    override fun getSupportedPrepareActions(): Long =
        PlaybackStateCompat.ACTION_PREPARE_FROM_URI or PlaybackStateCompat.ACTION_PLAY_FROM_URI

    override fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle?) {
        this.extras = extras
        player.setMediaItem(MediaItem.fromUri(uri))
        player.prepare()
        player.playWhenReady = playWhenReady
    }

    override fun onPrepare(playWhenReady: Boolean) {
        player.prepare()
        player.playWhenReady = playWhenReady
    }

    override fun onPrepareFromMediaId(mediaId: String, playWhenReady: Boolean, extras: Bundle?) = Unit

    override fun onPrepareFromSearch(query: String, playWhenReady: Boolean, extras: Bundle?) = Unit

    override fun onCommand(player: Player, command: String, extras: Bundle?, cb: ResultReceiver?): Boolean = false

    override fun getMetadata(player: Player): MediaMetadataCompat {
        val builder = MediaMetadataCompat.Builder()
        extras?.let { e ->
            for (key in listOf(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,
                    MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, MediaMetadataCompat.METADATA_KEY_MEDIA_URI)) {
                e.getString(key)?.let { builder.putString(key, it) }
            }
        }
        if (player.duration > 0) builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player.duration)
        return builder.build()
    }
}
