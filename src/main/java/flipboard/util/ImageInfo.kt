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

    override fun getBestFitUrl(maxWidth: Int, maxHeight: Int): String = image.getBestFitUrl(maxWidth, maxHeight)
    override fun getLargestUrl() = url
    override fun getOriginalWidth() = width
    override fun getOriginalHeight() = height
    override fun getDominantColors() = colors
    override fun getFocus() = focusPoint
    override fun isStillImage() = still
}
