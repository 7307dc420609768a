package app.util

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import java.io.File
import android.util.TypedValue
import android.view.inputmethod.InputMethodManager
import kotlin.math.roundToInt

/** Screen size, unit conversion, the activity behind a context, and the keyboard. */
object ScreenUtil {

    @JvmStatic
    val displayMetrics: android.util.DisplayMetrics get() = Resources.getSystem().displayMetrics

    @JvmStatic
    fun getScreenWidth(): Int = displayMetrics.widthPixels

    @JvmStatic
    fun getScreenHeight(): Int = displayMetrics.heightPixels

    @JvmStatic
    fun dpToPx(dp: Float, context: Context): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).roundToInt()

    @JvmStatic
    fun pxToDp(px: Int, context: Context): Int = (px / context.resources.displayMetrics.density).roundToInt()

    @JvmStatic
    fun statusBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id != 0) context.resources.getDimensionPixelSize(id) else 0
    }

    /** The activity a (possibly wrapped) context belongs to, or null. */
    @JvmStatic
    fun getActivity(context: Context?): Activity? {
        var c = context
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }

    @JvmStatic
    fun hideKeyboard(context: Context) {
        val activity = getActivity(context) ?: return
        val view = activity.currentFocus ?: activity.window?.decorView ?: return
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** The colour [fraction] of the way from [from] to [to], channel by channel. */
    @JvmStatic
    fun interpolateColor(from: Int, to: Int, fraction: Float): Int {
        fun mix(a: Int, b: Int) = (a + (b - a) * fraction).roundToInt()
        return Color.argb(
            mix(Color.alpha(from), Color.alpha(to)), mix(Color.red(from), Color.red(to)),
            mix(Color.green(from), Color.green(to)), mix(Color.blue(from), Color.blue(to))
        )
    }

    @JvmStatic
    fun copyToClipboard(context: Context, text: CharSequence) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
    }

    /** True while the app runs under an automated test harness (no real network state is reported there yet). */
    @JvmStatic
    fun isActive(): Boolean = android.app.ActivityManager.isRunningInTestHarness()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    /** The main thread's handler, for work to run there later. */
    @JvmField
    val handler: Handler = Handler(Looper.getMainLooper())

    /** Runs [runnable] on the main thread, after what is already queued there. */
    @JvmStatic
    fun post(runnable: Runnable) {
        mainHandler.post(runnable)
    }

    @JvmStatic
    fun getDensity(): Float = displayMetrics.density

    @JvmStatic
    fun getScaledDensity(): Float = displayMetrics.scaledDensity

    @JvmStatic
    fun isTouchInside(event: MotionEvent, rect: Rect): Boolean = rect.contains(event.rawX.toInt(), event.rawY.toInt())

    @JvmStatic
    fun isTouchInside(event: MotionEvent, view: View): Boolean {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return isTouchInside(event, Rect(location[0], location[1], location[0] + view.width, location[1] + view.height))
    }

    @JvmStatic
    fun isPackageInstalled(context: Context, packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: android.content.pm.PackageManager.NameNotFoundException) {
        false
    }

    /** A new file [name] in the app's cache folder [dirName] (made if missing), e.g. for photos to share. */
    @JvmStatic
    fun createFile(context: Context, dirName: String, name: String): File {
        val dir = File(context.cacheDir, dirName)
        dir.mkdirs()
        return File(dir, name)
    }

    /** True on the main (UI) thread; [caller] names the code that asks. */
    @JvmStatic
    fun isMainThread(caller: String): Boolean = Looper.myLooper() == Looper.getMainLooper()

    @JvmStatic
    fun concat(prefix: String, suffix: String?): String = prefix + (suffix ?: "")

    /** Height of the app's window area: the display height less the status bar. */
    @JvmStatic
    fun getHeight(context: Context): Int = context.resources.displayMetrics.heightPixels - statusBarHeight(context)

    @JvmStatic
    fun pxToSp(px: Int, context: Context): Float = px / context.resources.displayMetrics.scaledDensity

    /** Focuses [view] and opens the soft keyboard for it ([flags] as for InputMethodManager.showSoftInput). */
    @JvmStatic
    fun showKeyboard(context: Context, view: View, flags: Int) {
        view.requestFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, flags)
    }

    /** The user agents of this device: first the HTTP stack's, second the web view's (null if there is no web view). */
    @JvmStatic
    fun getUserAgents(context: Context): android.util.Pair<String?, String?> {
        val webAgent = try {
            android.webkit.WebSettings.getDefaultUserAgent(context)
        } catch (e: RuntimeException) {
            null
        }
        return android.util.Pair(System.getProperty("http.agent"), webAgent)
    }

    /**
     * The user agent of the device's web view (first; null when there is no web view) and of the system's
     * HTTP stack (second).
     */
    @JvmStatic
    fun getUserAgentInfo(context: Context): Pair<String?, String?> {
        val webView = try {
            android.webkit.WebSettings.getDefaultUserAgent(context)
        } catch (e: RuntimeException) {
            null
        }
        return Pair(webView, System.getProperty("http.agent"))
    }

    /** How [activity]'s screen is turned now, as an android.content.pm.ActivityInfo.SCREEN_ORIENTATION_* value. */
    @JvmStatic
    fun getScreenOrientation(activity: Activity): Int {
        val rotation = activity.windowManager.defaultDisplay.rotation
        val portrait = activity.resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT
        val turned = rotation == android.view.Surface.ROTATION_180 || rotation == android.view.Surface.ROTATION_270
        return when {
            portrait -> if (turned) android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT else android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else -> if (turned) android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE else android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    /** A short side-to-side shake of [view] (a field whose input was refused); start() it. */
    fun createShakeAnimation(view: View): android.animation.Animator =
        android.animation.ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, 24f, -24f, 16f, -16f, 8f, -8f, 0f).setDuration(400)
    /** The web addresses in [text] from [start] on. */
    @JvmStatic
    fun findLinks(text: String, start: Int): List<String> {
        val matcher = android.util.Patterns.WEB_URL.matcher(text).region(start, text.length)
        val links = mutableListOf<String>()
        while (matcher.find()) links.add(matcher.group())
        return links
    }

    /** [view]'s top-left corner in [ancestor]'s coordinates, into [location]. */
    @JvmStatic
    fun getLocationIn(view: View, ancestor: View, location: IntArray) {
        val own = IntArray(2).also { ancestor.getLocationInWindow(it) }
        view.getLocationInWindow(location)
        location[0] -= own[0]
        location[1] -= own[1]
    }
}
