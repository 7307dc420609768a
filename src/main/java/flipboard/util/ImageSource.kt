package flipboard.util

import android.graphics.PointF

/** An image as the loaders see it: its URLs, size, colours, focus point and whether it is a still. */
abstract class ImageSource {
    abstract fun url(): String?
    abstract fun width(): Int
    abstract fun height(): Int
    abstract fun colors(): IntArray?
    abstract fun focus(): PointF?
    abstract fun isStill(): Boolean
    abstract fun bestFitUrl(targetWidth: Int, targetHeight: Int): String?
}
