/*
 * Adapts a ValidImage to the ImageSource interface. The constructor reads the image's largest URL,
 * original size, dominant colors, focus and still flag into fields, and the getters return those
 * stored values. The focus is turned into an Android PointF, or null when the image has none. Only
 * bestFitUrl asks the image again, passing the display's DPI so the image can pick a URL for the
 * requested size.
 */
package flipboard.util

import android.graphics.PointF
import flipboard.model.ValidImage
import app.util.ScreenUtil

internal class ValidImageSource(private val image: ValidImage) : ImageSource() {
    private val largestUrl: String = image.largestAvailableUrl
    private val originalWidth: Int = image.originalWidth
    private val originalHeight: Int = image.originalHeight
    private val dominantColors: IntArray?
    private val focusPoint: PointF?
    private val still: Boolean = image.isStill

    init {

        dominantColors = image.dominantColors
        val focus = image.focus
        // The focus is converted once here, so focus() returns the same PointF instance on every
        // call.
        focusPoint = if (focus != null) PointF(focus.x, focus.y) else null
    }

    override fun url(): String {
        return largestUrl
    }

    override fun width(): Int {
        return originalWidth
    }

    override fun height(): Int {
        return originalHeight
    }

    override fun colors(): IntArray? {
        return dominantColors
    }

    override fun focus(): PointF? {
        return focusPoint
    }

    override fun isStill(): Boolean {
        return still
    }

    override fun bestFitUrl(targetWidth: Int, targetHeight: Int): String {
        // DPI is read on each call rather than stored like the other values, and both axes are
        // passed because they can differ.
        val screenXDPI = ScreenUtil.displayMetrics.xdpi
        val screenYDPI = ScreenUtil.displayMetrics.ydpi
        return image.getBestFitUrl(targetWidth, targetHeight, screenXDPI, screenYDPI)
    }
}
