package flipboard.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.util.LruCache
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import flipboard.app.R
import flipboard.gui.FLMediaView
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/**
 * Loads images from URLs into image views: `ImageLoader.with(context).placeholder(res).load(url).into(view)`.
 * Downloads run on the io scheduler; decoded bitmaps are kept in a small memory cache.
 */
object ImageLoader {

    private val client by lazy { OkHttpClient() }
    private val cache = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    @JvmStatic
    fun with(context: Context) = LoadImageRequestBuilder(context)

    @JvmStatic
    fun clearCache() = cache.evictAll()

    private fun fetch(url: String): Bitmap {
        cache.get(url)?.let { return it }
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val bytes = response.body?.bytes()
            if (!response.isSuccessful || bytes == null) throw IOException("HTTP ${response.code} for $url")
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IOException("Not an image: $url")
            cache.put(url, bitmap)
            return bitmap
        }
    }

    class LoadImageRequestBuilder internal constructor(private val context: Context) {
        private var url: String? = null
        @DrawableRes private var placeholderRes = 0
        private var placeholderDrawable: Drawable? = null
        private var circle = false
        private var scaleType: ImageView.ScaleType? = null

        fun load(url: String?) = apply { this.url = url }

        /** The image's largest size. */
        fun load(image: flipboard.model.Image?) = load(image?.run { xlargeURL ?: largeURL ?: mediumURL ?: smallURL ?: originalURL })
        /** The image's largest size. */
        fun load(image: flipboard.model.ValidImage?) = load(image?.largestAvailableUrl)

        fun placeholder(drawable: Drawable?) = apply { placeholderDrawable = drawable }

        fun placeholder(@DrawableRes res: Int) = apply { placeholderRes = res }

        /** Crop the image to a circle (avatars). */
        fun circle() = apply { circle = true }

        fun centerCrop() = apply { scaleType = ImageView.ScaleType.CENTER_CROP }

        fun fit() = apply { scaleType = ImageView.ScaleType.FIT_CENTER }

        fun into(mediaView: FLMediaView) = into(mediaView.getOrCreateImageView())

        /** Shows the image in [imageView]; the returned stream (already running) emits it once it is shown. */
        fun into(imageView: ImageView): Observable<Drawable> {
            scaleType?.let { imageView.scaleType = it }
            val target = url
            imageView.setTag(R.id.image_loader_url, target)
            if (placeholderRes != 0) imageView.setImageResource(placeholderRes) else imageView.setImageDrawable(placeholderDrawable)
            if (target.isNullOrEmpty()) return Observable.empty()
            val shown = Single.fromCallable { fetch(target) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter { imageView.getTag(R.id.image_loader_url) == target }
                .map { bitmap -> toDrawable(bitmap).also { imageView.setImageDrawable(it) } }
                .toObservable()
                .cache()
            shown.subscribe({}, { /* keep the placeholder when the image can't be had */ })
            return shown
        }

        /** Loads the image into the cache in the background, for a later [into]. */
        fun fetch() {
            val target = url ?: return
            Observable.fromCallable { fetch(target) }.subscribeOn(Schedulers.io()).subscribe({}, {})
        }

        /** Loads the image into [mediaView] when subscribed; emits the bitmap once it is shown. */
        fun show(mediaView: FLMediaView): Observable<Bitmap> {
            val imageView = mediaView.getOrCreateImageView()
            scaleType?.let { imageView.scaleType = it }
            val target = url
            imageView.setTag(R.id.image_loader_url, target)
            if (target.isNullOrEmpty()) return Observable.empty()
            return Observable.fromCallable { fetch(target) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter { imageView.getTag(R.id.image_loader_url) == target }
                .doOnNext { imageView.setImageDrawable(toDrawable(it)) }
        }

        /** Whether the image is in the memory cache (kept at full size, so it serves any [width] x [height]). */
        fun isCached(width: Int, height: Int): Boolean = url?.let { cache.get(it) } != null

        /** The image as a bitmap no larger than [width] x [height] (aspect kept), loaded on the io scheduler. */
        fun bitmap(width: Int, height: Int): Observable<Bitmap> = Observable.fromCallable { fetch(url!!) }
            .map { val scale = minOf(1f, width.toFloat() / it.width, height.toFloat() / it.height)
                if (scale < 1f) Bitmap.createScaledBitmap(it, (it.width * scale).toInt(), (it.height * scale).toInt(), true) else it }
            .subscribeOn(Schedulers.io())

        /** [bitmap], also for a picked or taken photo (a content: or file: URI, read through the content resolver). */
        fun asBitmap(width: Int, height: Int): Observable<Bitmap> {
            val uri = android.net.Uri.parse(url ?: return Observable.error(IOException("no image")))
            if (uri.scheme != "content" && uri.scheme != "file") return bitmap(width, height)
            return Observable.fromCallable { context.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) } ?: throw IOException("Not an image: $uri") }
                .map { val scale = minOf(1f, width.toFloat() / it.width, height.toFloat() / it.height)
                    if (scale < 1f) Bitmap.createScaledBitmap(it, (it.width * scale).toInt(), (it.height * scale).toInt(), true) else it }
                .subscribeOn(Schedulers.io())
        }

        private fun toDrawable(bitmap: Bitmap): Drawable =
            RoundedBitmapDrawableFactory.create(context.resources, bitmap).also { if (circle) it.isCircular = true }
    }
}
