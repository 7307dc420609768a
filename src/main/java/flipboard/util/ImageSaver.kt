package flipboard.util

import android.os.Environment
import app.resources.StringResources
import app.usage.FeedItemUsageLogger
import flipboard.activities.BaseActivity
import flipboard.gui.ToastHelper
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File

/** Saves an item's largest image into the app's pictures folder on the device. */
object ImageSaver {

    @JvmStatic
    fun save(activity: BaseActivity, item: FeedItem, section: Section?) {
        val url = item.getAvailableImage()?.getLargestAvailableUrl() ?: return
        Observable.fromCallable {
            val request = okhttp3.Request.Builder().url(url).build()
            FlipboardManager.instance.networkManager.client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw java.io.IOException("HTTP " + response.code)
                val dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: activity.filesDir
                val name = (url.substringAfterLast('/').substringBefore('?').ifEmpty { item.id ?: "image" })
                File(dir, name).also { it.writeBytes(response.body!!.bytes()) }
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                ToastHelper.show(activity, activity.getString(StringResources.image_saved))
                FeedItemUsageLogger.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.save_image, section, item, null).submit()
            }, { ToastHelper.showError(activity, activity.getString(StringResources.image_save_failed)) })
    }
}
