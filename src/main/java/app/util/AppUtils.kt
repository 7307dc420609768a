package app.util

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** Small helpers for colours, text views, Rx scheduling and preferences, used all over the UI. */
object AppUtils {

    /** A colour resource, or the colour a theme attribute ([getAttrColor]) has in the context's theme. */
    @JvmStatic
    fun getColor(context: Context, @ColorRes colorRes: Int): Int =
        if (context.resources.getResourceTypeName(colorRes) == "attr") getAttrColor(context, colorRes) else ContextCompat.getColor(context, colorRes)

    /** Colour of a theme attribute (e.g. `?attr/textPrimary`) in the context's theme. */
    @JvmStatic
    fun getAttrColor(context: Context, @AttrRes attr: Int): Int {
        val value = TypedValue()
        context.theme.resolveAttribute(attr, value, true)
        return if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data
    }

    @JvmStatic
    fun getBoolean(context: Context, @AttrRes attr: Int, default: Boolean): Boolean {
        val value = TypedValue()
        return if (context.theme.resolveAttribute(attr, value, true)) value.data != 0 else default
    }

    @JvmStatic
    fun getDrawableCompat(context: Context, @DrawableRes drawableRes: Int): Drawable? = ContextCompat.getDrawable(context, drawableRes)

    @JvmStatic
    fun <T> subscribeOnIo(observable: Observable<T>): Observable<T> = observable.subscribeOn(Schedulers.io())

    @JvmStatic
    fun <T> observeOnMain(observable: Observable<T>): Observable<T> = observable.observeOn(AndroidSchedulers.mainThread())

    /** Work on the io scheduler, results on the main thread. */
    @JvmStatic
    fun <T> applySchedulers(observable: Observable<T>): Observable<T> = observeOnMain(subscribeOnIo(observable))

    /** Sets the text and shows the view, or hides it (GONE) when the text is empty. */
    @JvmStatic
    fun setTextOrHide(textView: TextView, text: CharSequence?) {
        if (text.isNullOrEmpty()) {
            textView.visibility = View.GONE
        } else {
            textView.text = text
            textView.visibility = View.VISIBLE
        }
    }

    @JvmStatic
    fun isNotEmpty(collection: Collection<*>?): Boolean = !collection.isNullOrEmpty()

    @JvmStatic
    fun trimToNull(text: String?): String? = text?.trim()?.takeIf { it.isNotEmpty() }

    /** Linear interpolation from [from] (fraction 0) to [to] (fraction 1). */
    @JvmStatic
    fun interpolate(fraction: Float, from: Float, to: Float): Float = from + (to - from) * fraction

    @JvmStatic
    fun getStringSet(prefs: SharedPreferences, key: String): Set<String>? = prefs.getStringSet(key, null)

    @JvmStatic
    fun getString(prefs: SharedPreferences, key: String): String? = prefs.getString(key, null)

    @JvmStatic
    fun getStringExtra(intent: Intent?, key: String): String? = intent?.getStringExtra(key)

    /**
     * Whether [text] says something [title] doesn't: false when, ignoring case, white space and
     * punctuation, one of them contains the other.
     */
    @JvmStatic
    fun isDistinctText(title: String?, text: String?): Boolean {
        val a = normalized(title)
        val b = normalized(text)
        if (a.isEmpty() || b.isEmpty()) return true
        return !a.contains(b) && !b.contains(a)
    }

    /** Shows [text] in [view], which also reads it out as its description. */
    @JvmStatic
    fun setContentDescription(view: TextView, text: CharSequence?) {
        view.text = text
        view.contentDescription = text
    }

    private fun normalized(text: String?): String =
        text.orEmpty().lowercase().filter { it.isLetterOrDigit() }
}
