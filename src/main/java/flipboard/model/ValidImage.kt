package flipboard.model

import kotlin.math.min

/** A focus point of an image, as fractions (0..1) of its width and height. */
data class Focus(val x: Float, val y: Float)

/**
 * An image that has at least one usable URL (see [Image.toValidImage]).
 * [availableUrls] holds the sized URLs from small to extra large.
 */
class ValidImage private constructor(
    val originalUrl: String?,
    private val availableUrls: List<Pair<String, Image.Size>>,
    val originalWidth: Int,
    val originalHeight: Int,
    val attribution: String?,
    val canSaveImage: Boolean,
    val dominantColors: IntArray,
    val canShowFullBleed: Boolean,
    val isStill: Boolean,
    val focus: Focus?,
    val noCrop: Boolean
) {
    val largestAvailableUrl: String
        get() = availableUrls.last().first

    val smallestAvailableUrl: String
        get() = availableUrls.first().first

    /**
     * The smallest URL whose image is at least [width] x [height] pixels, counting the screen as no
     * denser than [MAXIMUM_REQUIRED_PPI]; the largest URL when none is big enough.
     */
    fun getBestFitUrl(width: Int, height: Int, screenXDpi: Float, screenYDpi: Float): String {
        val neededWidth = (width / screenXDpi * min(MAXIMUM_REQUIRED_PPI, screenXDpi)).toInt()
        val neededHeight = (height / screenYDpi * min(MAXIMUM_REQUIRED_PPI, screenYDpi)).toInt()
        return availableUrls.firstOrNull { (_, size) -> isLargeEnough(size, neededWidth, neededHeight) }?.first
            ?: largestAvailableUrl
    }

    private fun isLargeEnough(size: Image.Size, width: Int, height: Int): Boolean {
        val maxDimension = when (size) {
            Image.Size.S -> 240
            Image.Size.M -> 500
            Image.Size.L -> 1024
            else -> return true
        }
        if (originalWidth <= 0 || originalHeight <= 0) return false
        val factor = min(1f, min(maxDimension.toFloat() / originalWidth, maxDimension.toFloat() / originalHeight))
        return originalWidth * factor >= width && originalHeight * factor >= height
    }

    fun aspectRatio(): Float = if (originalWidth > 0 && originalHeight > 0) originalWidth.toFloat() / originalHeight else 0f

    companion object {
        private const val MAXIMUM_REQUIRED_PPI = 210.0f

        /** Null when none of the sized URLs is set. */
        @JvmStatic
        fun create(
            originalUrl: String?, smallUrl: String?, mediumUrl: String?, largeUrl: String?, xlargeUrl: String?,
            originalWidth: Int, originalHeight: Int, attribution: String?, canSaveImage: Boolean,
            dominantColors: IntArray, canShowFullBleed: Boolean, isStill: Boolean, focus: Focus?, noCrop: Boolean
        ): ValidImage? {
            val urls = listOf(smallUrl to Image.Size.S, mediumUrl to Image.Size.M, largeUrl to Image.Size.L, xlargeUrl to Image.Size.XL)
                .mapNotNull { (url, size) -> url?.let { it to size } }
            if (urls.isEmpty()) return null
            return ValidImage(originalUrl, urls, originalWidth, originalHeight, attribution, canSaveImage,
                dominantColors, canShowFullBleed, isStill, focus, noCrop)
        }
        /** An image known by one URL only (content-guide bricks, publisher logos); null without it. */
        @JvmStatic
        fun create(url: String?): ValidImage? =
            create(url, url, url, url, url, 0, 0, null, false, IntArray(0), false, true, null, false)
    }
}
