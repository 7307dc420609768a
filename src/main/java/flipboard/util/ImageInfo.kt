/*
 * Adapts an Image model to ImageSource by copying its largest URL, original size, dominant colors,
 * focus point and still flag into fields.
 */
package flipboard.util

import android.graphics.PointF
import flipboard.model.Image

class ImageInfo(private val image: Image) : ImageSource(){
    // Image values are read once, when this is created
    private val url = image.getLargestAvailableUrl()
    private val width = image.original_width
    private val height = image.original_height
    private val colors = image.dominantColors
    private val focusPoint: PointF? = image.getFocus()
    private val still = image.isStill()

    /**
     * This one is not cached: each call asks the image again, because the result depends on the
     * requested bounds.
     */
    override fun bestFitUrl(maxWidth: Int, maxHeight: Int) = image.getBestFitUrl(maxWidth, maxHeight)
    override fun url() = url
    override fun width() = width
    override fun height() = height
    override fun colors() = colors
    override fun focus() = focusPoint
    override fun isStill() = still
}
