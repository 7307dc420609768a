@file:JvmName("UtilExtensions")

package app.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import io.reactivex.Observable

fun <T> observeOnMain(observable: Observable<T>): Observable<T> = AppUtils.observeOnMain(observable)

@JvmName("observeOnMainObservable")
fun <T> Observable<T>.observeOnMain(): Observable<T> = AppUtils.observeOnMain(this)

fun <T> subscribeOnIo(observable: Observable<T>): Observable<T> = AppUtils.subscribeOnIo(observable)

@JvmName("subscribeOnIoObservable")
fun <T> Observable<T>.subscribeOnIo(): Observable<T> = AppUtils.subscribeOnIo(this)

fun getColorCompat(context: Context, @ColorRes colorRes: Int): Int = AppUtils.getColor(context, colorRes)

@JvmName("getColorCompatContext")
fun Context.getColorCompat(@ColorRes colorRes: Int): Int = AppUtils.getColor(this, colorRes)

@JvmName("getColorCompatView")
fun View.getColorCompat(@ColorRes colorRes: Int): Int = AppUtils.getColor(context, colorRes)

fun getDrawableCompat(context: Context, @DrawableRes drawableRes: Int): Drawable? = AppUtils.getDrawableCompat(context, drawableRes)

@JvmName("getDrawableCompatContext")
fun Context.getDrawableCompat(@DrawableRes drawableRes: Int): Drawable? = AppUtils.getDrawableCompat(this, drawableRes)

@JvmName("getDrawableCompatView")
fun View.getDrawableCompat(@DrawableRes drawableRes: Int): Drawable? = AppUtils.getDrawableCompat(context, drawableRes)

fun setTextOrHide(textView: TextView, text: CharSequence?) = AppUtils.setTextOrHide(textView, text)

@JvmName("setTextOrHideTextView")
fun TextView.setTextOrHide(text: CharSequence?) = AppUtils.setTextOrHide(this, text)

/** Work on the io scheduler, results on the main thread. */
@JvmName("applySchedulersObservable")
fun <T> Observable<T>.applySchedulers(): Observable<T> = AppUtils.applySchedulers(this)
