/*
 * Plays audio in the background through one ExoPlayer linked to a media session, a browser
 * connection and an ongoing notification. onCreate builds them in order: the player, then the
 * session and its token, then a connector that pushes player state into the session and sends
 * prepare and metadata requests to a FlipListener, and last the notification manager, which reads
 * title, text and artwork back from the session. The notification's first post puts the service in
 * the foreground, and its cancellation stops the service.
 */
package flipboard.media

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.net.Uri
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat

import androidx.media.MediaBrowserServiceCompat

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerNotificationManager

import app.resources.ColorRes
import app.resources.DrawableRes
import app.resources.StringResources
import app.util.AppUtils
import app.util.rx.DisposableSubscriber
import flipboard.activities.LaunchActivity
import flipboard.app.CoreInitializer
import flipboard.util.ImageLoader

class MediaPlaybackService : MediaBrowserServiceCompat() {

    /**
     * Nullable so that onDestroy can drop it, after which the pause and resume actions do nothing.
     */
    private var player: ExoPlayer? = null

    private lateinit var mediaSession: MediaSessionCompat

    private lateinit var mediaController: MediaControllerCompat

    private lateinit var playerNotificationManager: PlayerNotificationManager

    override fun onCreate() {
        super.onCreate()

        CoreInitializer.init(this)

        val player = ExoPlayer.Builder(this).build()
        val audioAttributes = com.google.android.exoplayer2.audio.AudioAttributes.Builder()
                .setContentType(2)
                .setUsage(1)
                .build()
        // Passing true lets the player take and give up audio focus by itself.
        player.setAudioAttributes(audioAttributes, true)
        // Pauses playback when output becomes noisy, for example when headphones are unplugged.
        player.setHandleAudioBecomingNoisy(true)
        this.player = player

        val mediaSession = MediaSessionCompat(this, "AppMediaSession")
        val packageManager = packageManager
        // Falls back to a LaunchActivity intent when the package manager gives no launch intent,
        // so the session still has an activity to open.
        val intent = packageManager?.getLaunchIntentForPackage(packageName) ?: LaunchActivity.createIntent(this, "media_notification")
        mediaSession.setSessionActivity(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE))
        this.mediaSession = mediaSession
        // Browser clients connect with this token, so it has to be set here in onCreate, before
        // any onGetRoot call.
        sessionToken = mediaSession.sessionToken

        // The controller reads back the session's own metadata, which the notification adapter
        // below uses for the title, the text, the icon and the content intent.
        mediaController = MediaControllerCompat(this, mediaSession)

        val exoMediaSessionConnector = com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector(mediaSession)
        exoMediaSessionConnector.setPlayer(player)
        // One listener prepares playback and also supplies the metadata that the connector writes
        // into the session. onCustomAction calls it too, so that method relies on onCreate having
        // run.
        listener = FlipListener(this, player)
        exoMediaSessionConnector.setPlaybackPreparer(listener)
        exoMediaSessionConnector.setMediaMetadataProvider(listener)

        val descriptionAdapter = object : PlayerNotificationManager.MediaDescriptionAdapter {

            override fun createCurrentContentIntent(player: Player): PendingIntent? = mediaController.sessionActivity

            // Returns an empty string when the session has no metadata or no title, because this
            // method must return a non-null String.
            override fun getCurrentContentTitle(player: Player): String = mediaController.metadata?.description?.title?.toString() ?: ""

            override fun getCurrentContentText(player: Player): String? = mediaController.metadata?.description?.subtitle?.toString()

            // Returns null right away so the notification appears without artwork. The image is
            // loaded at 500 by 500 and passed to callback when it arrives.
            override fun getCurrentLargeIcon(player: Player, callback: PlayerNotificationManager.BitmapCallback): Bitmap? {
                val url = mediaController.metadata?.description?.iconUri?.toString()
                if (url != null) {
                    AppUtils.applySchedulers(
                            ImageLoader.with(this@MediaPlaybackService)
                                    .load(url)
                                    .bitmap(500, 500))
                            .doOnNext { callback.onBitmap(it) }
                            .subscribe(DisposableSubscriber<Bitmap>())
                }
                return null
            }
        }

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26. This one must exist before the
        // notification manager posts to CHANNEL_ID, and its low importance keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                val channelName = getString(StringResources.audio_now_playing_title)
                val importance = NotificationManager.IMPORTANCE_LOW
                val channel = NotificationChannel(CHANNEL_ID, channelName, importance)
                notificationManager.createNotificationChannel(channel)
            }
        }

        val notificationListener = object : PlayerNotificationManager.NotificationListener {
            // Keeps startForeground from running on every notification update, and keeps a service
            // that never reached the foreground from being stopped.
            private var started = false

            override fun onNotificationPosted(notificationId: Int, notification: Notification, ongoing: Boolean) {
                if (!started) {
                    started = true
                    startForeground(notificationId, notification)
                }
            }

            override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
                if (started) {
                    started = false
                    // Cancelling the notification ends the run: it drops the foreground state,
                    // removes the notification and stops the service.
                    stopForeground(true)
                    stopSelf()
                }
            }
        }

        // The same NOTIFICATION_ID is the one that the listener passes to startForeground.
        playerNotificationManager = PlayerNotificationManager.Builder(this, NOTIFICATION_ID, CHANNEL_ID, descriptionAdapter).setNotificationListener(notificationListener).build()
        playerNotificationManager.setPlayer(player)
        playerNotificationManager.setMediaSessionToken(mediaSession.sessionToken)
        playerNotificationManager.setSmallIcon(DrawableRes.flipboard_status_bar)
        playerNotificationManager.setColor(AppUtils.getColor(this, ColorRes.brand_red))
        playerNotificationManager.setUseNextAction(false)
        playerNotificationManager.setColorized(true)

    }

    /**
     * Detaches the notification manager first, so it stops watching the player before the session
     * and the player are released.
     */
    override fun onDestroy() {
        playerNotificationManager.setPlayer(null)
        mediaSession.release()
        player?.release()
        player = null
        super.onDestroy()
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {
        // Only clients from this same package get a root; any other package gets null, which
        // refuses its connection.
        return if (clientPackageName == packageName) BrowserRoot(EMPTY_ROOT, null) else null
    }

    override fun onLoadChildren(parentMediaId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        // This service does not support browsing
        result.sendResult(null)
    }

    /**
     * Assigned in onCreate; reading it before then throws.
     */
    private lateinit var listener: FlipListener

    /** What the app's [AudioPlayer] asks over its browser connection: play a URI (described by [extras]), pause, resume. */
    override fun onCustomAction(action: String, extras: Bundle?, result: Result<Bundle>) {
        // Unknown actions go to the superclass, which then sends their result; known actions are
        // answered with a null result after they run.
        when (action) {
            // A play request with no extras or no media URI does nothing, but it is still answered
            // with a null result.
            AudioPlayer.ACTION_PLAY_URI -> extras?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)?.let { listener.onPrepareFromUri(Uri.parse(it), true, extras) }
            AudioPlayer.ACTION_PAUSE -> player?.playWhenReady = false
            AudioPlayer.ACTION_RESUME -> player?.playWhenReady = true
            else -> return super.onCustomAction(action, extras, result)
        }
        result.sendResult(null)
    }

    companion object {
        private const val CHANNEL_ID = "flipboard_media_playback"
        private const val NOTIFICATION_ID = 3
        private const val EMPTY_ROOT = "empty_root"
    }

}
