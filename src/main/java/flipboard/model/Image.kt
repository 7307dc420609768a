package flipboard.model

import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.Drawable
import core.model.BaseModel
import app.util.ScreenUtil
import kotlin.math.roundToInt
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

data class Image(
    val originalURL: String? = null,
    val smallURL: String? = null,
    val mediumURL: String? = null,
    val largeURL: String? = null,
    val xlargeURL: String? = null,
    val videoURL: String? = null,
    var original_width: Int = 0,
    var original_height: Int = 0,
    var original_hints: String? = null,
    var original_features: String? = null,
    var attribution: String? = null,
    var canSaveImage: Boolean = true,
) : BaseModel() {

    @Transient
    var drawable: Drawable? = null

    @Transient
    private var focus: PointF? = null

    @Transient
    private var scaledDimensionsCalculated: Boolean = false

    @Transient
    private var smallWidth: Int = -1

    @Transient
    private var smallHeight: Int = -1

    @Transient
    private var mediumWidth: Int = -1

    @Transient
    private var mediumHeight: Int = -1

    @Transient
    private var largeWidth: Int = -1

    @Transient
    private var largeHeight: Int = -1

    @delegate:Transient
    val dominantColors: IntArray by lazy {
        val dominantColorsKey = "domcolor-"
        val dominantColorStart = original_hints?.indexOf(dominantColorsKey) ?: -1
        original_hints?.let { hints ->
            if (dominantColorStart > -1) {
                val commaIndex = hints.indexOf(",", dominantColorStart)
                val end = if (commaIndex == -1) hints.length else commaIndex
                hints.substring(dominantColorStart + dominantColorsKey.length, end)
                    .split("-".toRegex())
                    .dropLastWhile { it.isEmpty() }
                    .map { colorString ->
                        Color.parseColor("#$colorString")
                    }
                    .toIntArray()
            } else {
                IntArray(0)
            }
        } ?: IntArray(0)
    }

    private fun initScaledDimensions() {
        val smallFactor = minOf(MAXIMUM_IMAGE_DIMENSION_SMALL.toFloat() / original_width, MAXIMUM_IMAGE_DIMENSION_SMALL.toFloat() / original_height)
        if (smallFactor >= 1) {
            smallWidth = original_width
            smallHeight = original_height
        } else {
            smallWidth = (original_width * smallFactor).roundToInt()
            smallHeight = (original_height * smallFactor).roundToInt()
        }

        val mediumFactor = minOf(MAXIMUM_IMAGE_DIMENSION_MEDIUM.toFloat() / original_width, MAXIMUM_IMAGE_DIMENSION_MEDIUM.toFloat() / original_height)
        if (mediumFactor >= 1) {
            mediumWidth = original_width
            mediumHeight = original_height
        } else {
            mediumWidth = (original_width * mediumFactor).roundToInt()
            mediumHeight = (original_height * mediumFactor).roundToInt()
        }

        val largeFactor = minOf(MAXIMUM_IMAGE_DIMENSION_LARGE.toFloat() / original_width, MAXIMUM_IMAGE_DIMENSION_LARGE.toFloat() / original_height)
        if (largeFactor >= 1) {
            largeWidth = original_width
            largeHeight = original_height
        } else {
            largeWidth = (original_width * largeFactor).roundToInt()
            largeHeight = (original_height * largeFactor).roundToInt()
        }

        scaledDimensionsCalculated = true
    }

    private fun isSizeLargeEnough(size: Size, desiredImageWidth: Int, desiredImageHeight: Int): Boolean {
        if (!scaledDimensionsCalculated) {
            initScaledDimensions()
        }

        var heightToUse = desiredImageHeight
        var widthToUse = desiredImageWidth
        val metrics = ScreenUtil.displayMetrics
        val ppiX = metrics.xdpi
        val ppiY = metrics.ydpi
        val maxDesiredPPIX = minOf(MAXIMUM_REQUIRED_PPI, ppiX)
        val maxDesiredPPIY = minOf(MAXIMUM_REQUIRED_PPI, ppiY)
        heightToUse = (heightToUse / ppiY * maxDesiredPPIY).toInt()
        widthToUse = (widthToUse / ppiX * maxDesiredPPIX).toInt()
        return when (size) {
            Size.NA -> true
            Size.S -> smallWidth >= widthToUse && smallHeight >= heightToUse
            Size.M -> mediumWidth >= widthToUse && mediumHeight >= heightToUse
            Size.L -> largeWidth >= widthToUse && largeHeight >= heightToUse
            Size.XL -> true
        }
    }

    private fun largestAvailableSize() = sortedAvailableImages.lastOrNull()?.second ?: Size.NA

    enum class Size {
        NA,

        /*
        These are dimensions of what we download.  Not the actual dimensions of the view
        we display.  For example, the Size.M dimensions are (500, 500*aspect-ratio)
         */

        S,
        M,
        L,
        XL
    }

    @delegate:Transient
    private val sortedAvailableImages: List<Pair<String, Size>> by lazy {
        fun pairScheme(url: String?, size: Size): Pair<String, Size>? {
            return url?.let {
                url.toHttpUrlOrNull()?.let {
                    return Pair(url, size)
                }
            }
            return null
        }
        listOfNotNull(
            pairScheme(smallURL, Size.S),
            pairScheme(mediumURL, Size.M),
            pairScheme(largeURL, Size.L),
            pairScheme(xlargeURL, Size.XL)
        )
    }

    fun aspectRatio() = if (original_width > 0 && original_height > 0) (1f * original_width / original_height) else 0f
    fun canShowFullBleed() = original_hints?.let { !it.contains("graphic") && !it.contains("tiny") && !it.contains("nocrop") }
        ?: true

    fun canShowOnCover() = largestAvailableSize() > Size.S
    fun getBestFitUrl(desiredImageWidth: Int, desiredImageHeight: Int): String? {
        sortedAvailableImages.forEach {
            if (isSizeLargeEnough(it.second, desiredImageWidth, desiredImageHeight)) {
                return it.first
            }
        }
        return getLargestAvailableUrl()
    }

    fun getFocus(): PointF? {
        if (focus != null) {
            return focus
        } else {
            original_hints?.let {
                var focusIdx = it.indexOf("focus-")
                if (focusIdx >= 0) {
                    try {
                        focusIdx += 6
                        val xIdx = it.indexOf('-', focusIdx)
                        val yIdx = xIdx + 1
                        var yEnd = it.indexOf(',', yIdx)
                        val x = Integer.parseInt(it.substring(focusIdx, xIdx)).toFloat()
                        if (yEnd < 0) {
                            yEnd = it.length
                        }
                        val y = Integer.parseInt(it.substring(yIdx, yEnd)).toFloat()
                        focus = PointF(x / original_width, y / original_height)
                    } catch (e: NumberFormatException) {
                        // Bad value - silently ignore
                    }
                }
            }
            return focus
        }
    }

    fun getImage() = mediumURL ?: largeURL ?: smallURL ?: originalURL
    fun getNumPixels() = original_width * original_height
    fun getSmallestUrl() = getSmallestAvailableUrl()
    fun getLargestAvailableUrl() = sortedAvailableImages.lastOrNull()?.first
    fun hasValidDimensions() = original_width > 0 && original_height > 0

    fun getSmallestAvailableUrl() = sortedAvailableImages.firstOrNull()?.first

    /**
     * Test that the URI is valid and usable.
     * @return true if it is valid, false otherwise.
     */
    fun hasValidUrl() = sortedAvailableImages.isNotEmpty()

    fun isGraphic() = original_hints?.contains("graphic") ?: false
    fun isLandscape() = aspectRatio() >= ASPECT_RATIO_16_BY_10
    fun isStill() = original_hints?.contains("still") ?: false

    fun isValid() = hasValidUrl() || drawable != null

    fun noCrop() = original_hints?.contains("nocrop") ?: false

    companion object {
        private const val MAXIMUM_IMAGE_DIMENSION_SMALL = 240
        private const val MAXIMUM_IMAGE_DIMENSION_MEDIUM = 500
        private const val MAXIMUM_IMAGE_DIMENSION_LARGE = 1024
        private const val MAXIMUM_REQUIRED_PPI = 210.0f
        private const val ASPECT_RATIO_16_BY_10 = 1.6f
    }
}
