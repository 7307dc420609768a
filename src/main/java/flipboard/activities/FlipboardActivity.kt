package flipboard.activities

import android.os.Bundle
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.InstanceCallback

/**
 * A [BaseActivity] for the main Flipboard screens. Its listener types are the base ones, named here too so
 * callers can write `FlipboardActivity.BackPressedListener`.
 */
abstract class FlipboardActivity : BaseActivity() {

    fun interface BackPressedListener : BaseActivity.BackPressedListener

    fun interface ActivityResultListener : BaseActivity.ActivityResultListener

    /** Set once [finish] was called. */
    var finishing = false
        private set

    /** The screen was opened from the Samsung news panel ("seneca"). */
    val openedFromSeneca: Boolean
        get() = intent.getBooleanExtra("opened_from_seneca", false)

    /** The section this screen shows, if it shows one. */
    open fun getSection(): Section? = null

    /** The items this screen shows now, if it shows a feed. */
    open fun getFeedItems(): List<FeedItem>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instances.add(this)
    }

    override fun onDestroy() {
        instances.remove(this)
        super.onDestroy()
    }

    override fun finish() {
        finishing = true
        super.finish()
    }

    /** Calls [callback] with each live screen of [type]. */
    fun <T : FlipboardActivity> forEachInstance(type: Class<T>, callback: InstanceCallback<T>) {
        instances.toList().filter { type.isInstance(it) }.forEach { callback.accept(type.cast(it)!!) }
    }

    companion object {
        private val instances = mutableListOf<FlipboardActivity>()
    }
}
