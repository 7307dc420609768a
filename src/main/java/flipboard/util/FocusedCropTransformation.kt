/*
 * A Picasso transformation that crops a bitmap to the requested aspect ratio while keeping a focus
 * point, given as fractions of the image, in view. transform picks a target size the source can
 * fill and scales the source to cover it. It then uses the offset helpers to centre the focus
 * unless that would expose an edge. When a new bitmap is returned, the source is recycled.
 */
package flipboard.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import com.squareup.picasso.Transformation

class FocusedCropTransformation(private val width: Int, private val height: Int, private val focus: PointF) : Transformation {

    /**
     * Returns zero or a negative shift. It is 0 when the focus is within half a frame of the left
     * edge, and flush right when near the right edge; otherwise the focus is centred. Example:
     * final 100, scaled 300, focus 200 gives 50-200 = -150.
     */
    private fun computeFocusOffsetX(finalWidth: Int, scaledWidth: Float, focusX: Float): Float {
        val halfWidth = (finalWidth / 2).toFloat()
        return when {
            focusX <= halfWidth -> 0F
            scaledWidth - focusX <= halfWidth -> finalWidth - scaledWidth
            else -> halfWidth - focusX
        }
    }

    /**
     * Same rule as the X version, applied vertically.
     */
    private fun computeFocusOffsetY(finalHeight: Int, scaledHeight: Float, focusY: Float): Float {
        val halfHeight = (finalHeight / 2).toFloat()
        return when {
            focusY <= halfHeight -> 0F
            scaledHeight - focusY <= halfHeight -> finalHeight - scaledHeight
            else -> halfHeight - focusY
        }
    }

    /**
     * Picasso caches results by this key, so size and focus are both part of it.
     */
    override fun key(): String {
        return "${width}x$height-focus-$focus"
    }

    override fun transform(source: Bitmap): Bitmap {
        val targetWidth: Int
        val targetHeight: Int

        if (width == 0 || height == 0) {
            throw IllegalArgumentException("width or height should not be zero!")
        }

        // A source larger in both dimensions is cut to exactly width by height. Otherwise the
        // target keeps the requested ratio at a size the source covers. Example: request 200x100
        // with source 100x100 gives scale 2 and target 100x50.
        if (source.width > width && source.height > height) {
            targetWidth = width
            targetHeight = height
        } else {
            val scale = Math.max(width.toFloat() / source.width, height.toFloat() / source.height)
            targetWidth = (width / scale).toInt()
            targetHeight = (height / scale).toInt()
        }

        val widthRatio = targetWidth.toFloat() / source.width
        val heightRatio = targetHeight.toFloat() / source.height
        if (targetWidth <= 0 || targetHeight <= 0) {
            CrashReporter.recordNonFatal(IllegalStateException("Bad size in focused cropping"),
                    "Key: ${key()}, scaled size: ${targetWidth}x$targetHeight. Source size: ${source.width}x${source.height}")
        }

        // Equal ratios need no crop, so the source is returned as-is. A non-positive target also
        // returns the source, after it has been reported above.
        if (widthRatio != heightRatio && targetWidth > 0 && targetHeight > 0) {
            val config = source.config ?: Bitmap.Config.RGB_565
            val bitmap = Bitmap.createBitmap(targetWidth, targetHeight, config)
            val maxScale = Math.max(widthRatio, heightRatio)

            var scaledWidth = targetWidth.toFloat()
            var scaledHeight = targetHeight.toFloat()

            val left: Float
            val top: Float
            // Scaling by the larger ratio makes only the other axis overflow the target, so only
            // that axis gets an offset.
            if (widthRatio < heightRatio) {
                scaledWidth = maxScale * source.width
                left = computeFocusOffsetX(targetWidth, scaledWidth, focus.x * scaledWidth)
                top = 0F
            } else {
                scaledHeight = maxScale * source.height
                left = 0F
                top = computeFocusOffsetY(targetHeight, scaledHeight, focus.y * scaledHeight)
            }

            val targetRect = RectF(left, top, left + scaledWidth, top + scaledHeight)
            val canvas = Canvas(bitmap)
            canvas.drawBitmap(source, null as Rect?, targetRect, null)

            // The source is recycled only after it has been drawn into the new bitmap.
            source.recycle()
            return bitmap
        } else {
            return source
        }
    }
}
