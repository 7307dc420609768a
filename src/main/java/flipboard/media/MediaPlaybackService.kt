package flipboard.media

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat

import androidx.media.c_2

import com.google.android.exoplayer2.a1
import com.google.android.exoplayer2.b0
import com.google.android.exoplayer2.q0
import com.google.android.exoplayer2.ui.g_2

import app.resources.ColorRes
import app.resources.DrawableRes
import app.resources.StringResources
import app.util.AppUtils
import app.util.rx.DisposableSubscriber
import flipboard.activities.LaunchActivity
import flipboard.app.CoreInitializer
import flipboard.util.ImageLoader

class MediaPlaybackService : c_2() {

    private var player: b0? = null

    private lateinit var mediaSession: MediaSessionCompat

    private lateinit var mediaController: MediaControllerCompat

    private lateinit var playerNotificationManager: g_2

    override fun onCreate() {
        super.onCreate()

        CoreInitializer.init(this)

        val player = a1.b(this).a()
        val audioAttributes = com.google.android.exoplayer2.e1.i_2.b()
                .a(2)
                .b(1)
                .a()
        player.a(audioAttributes, true)
        player.d(true)
        this.player = player

        val mediaSession = MediaSessionCompat(this, "AppMediaSession")
        val packageManager = packageManager
        val intent = packageManager?.getLaunchIntentForPackage(packageName) ?: LaunchActivity.createIntent(this, "media_notification")
        mediaSession.a(PendingIntent.getActivity(this, 0, intent, 0))
        this.mediaSession = mediaSession
        a(mediaSession.b())

        mediaController = MediaControllerCompat(this, mediaSession)

        val exoMediaSessionConnector = com.google.android.exoplayer2.h1.a.a(mediaSession)
        exoMediaSessionConnector.a(player)
        val listener = FlipListener(this, player)
        exoMediaSessionConnector.a(listener as com.google.android.exoplayer2.h1.a.a.i_2)
        exoMediaSessionConnector.a(listener as com.google.android.exoplayer2.h1.a.a.h_2)

        val descriptionAdapter = object : g_2.d_2 {

            override fun a(player: q0): PendingIntent? = mediaController.d()

            override fun b(player: q0): String = mediaController.a()?.b()?.i()?.toString() ?: ""

            override fun c(player: q0): String? = mediaController.a()?.b()?.h()?.toString()

            override fun a(player: q0, callback: g_2.b): Bitmap? {
                val url = mediaController.a()?.b()?.d()?.toString()
                if (url != null) {
                    AppUtils.applySchedulers(
                            ImageLoader.with(this@MediaPlaybackService)
                                    .load(url)
                                    .bitmap(500, 500))
                            .c(j.a.a0.e_2<Bitmap> { callback.a(it) })
                            .a(DisposableSubscriber<Bitmap>())
                }
                return null
            }
        }

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                val channelName = getString(StringResources.audio_now_playing_title)
                val importance = NotificationManager.IMPORTANCE_LOW
                val channel = NotificationChannel(CHANNEL_ID, channelName, importance)
                notificationManager.createNotificationChannel(channel)
            }
        }

        val notificationListener = object : g_2.f_2 {
            private var started = false

            override fun a(notificationId: Int, notification: Notification) {
                if (!started) {
                    started = true
                    startForeground(notificationId, notification)
                }
            }

            override fun a(notificationId: Int) {
                if (started) {
                    started = false
                    stopForeground(true)
                    stopSelf()
                }
            }
        }

        playerNotificationManager = g_2(this, CHANNEL_ID, NOTIFICATION_ID, descriptionAdapter, notificationListener)
        playerNotificationManager.c(player)
        playerNotificationManager.a(mediaSession.b())
        playerNotificationManager.b(DrawableRes.flipboard_status_bar)
        playerNotificationManager.a(AppUtils.getColorCompat(this, ColorRes.brand_red))
        playerNotificationManager.a(false)
        playerNotificationManager.b(true)

    }

    override fun onDestroy() {
        playerNotificationManager.c(null)
        mediaSession.c()
        player?.a()
        player = null
        super.onDestroy()
    }

    override fun a(clientPackageName: String, clientUid: Int, rootHints: Bundle?): c_2.e_2? {
        return if (clientPackageName == packageName) c_2.e_2(EMPTY_ROOT, null) else null
    }

    override fun a(parentMediaId: String, result: c_2.m_2<MutableList<MediaBrowserCompat.MediaItem>>) {
        // This service does not support browsing
        result.b(null)
    }

    companion object {
        private const val CHANNEL_ID = "flipboard_media_playback"
        private const val NOTIFICATION_ID = 3
        private const val EMPTY_ROOT = "empty_root"
    }

}
