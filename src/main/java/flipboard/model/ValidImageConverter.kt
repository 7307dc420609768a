/*
 * Turns an Image into a ValidImage, or null when none of its four sized URLs (small, medium,
 * large, xlarge) has text. The URL and attribution strings go through trimStat. Dominant colors, a
 * focus point and a no-crop flag are all read from the comma-separated original_hints string.
 */
package flipboard.model

import android.graphics.Color
import toolkit.extensions.trimStat

private fun getDominantColors(image: Image): IntArray {
    // Looks for the first "domcolor-" token anywhere in the hints. The token ends at the next
    // comma, or at the end of the string if no comma follows.
    var startIndex: Int = if (image.original_hints != null) image.original_hints!!.indexOf("domcolor-") else -1
    if (startIndex > -1) {
        var endIndex = image.original_hints!!.indexOf(",", startIndex)
        if (endIndex == -1) {
            endIndex = image.original_hints!!.length
        }
        // Adding 9 skips the "domcolor-" prefix. For "domcolor-ff0000-00ff00,nocrop" this leaves
        // "ff0000-00ff00", which becomes the colors #ff0000 and #00ff00.
        startIndex += 9
        return image.original_hints!!.substring(startIndex, endIndex)
            .split("-".toRegex())
            .dropLastWhile { it.isEmpty() }
            .map {
                return@map Color.parseColor("#" + it)
            }.toIntArray()
    }
    return intArrayOf()
}

/**
 * Returns true when every sized URL is null or empty. originalURL is not checked.
 */
private fun hasNoValidUrls(image: Image) =
    arrayOf<String?>(image.smallURL, image.mediumURL, image.largeURL, image.xlargeURL)
        .all { url -> url.isNullOrEmpty() }

private fun parseFocus(image: Image): Focus? {
    val hints = image.original_hints ?: return null
    var startIdx: Int = hints.indexOf("focus-")
    if (startIdx >= 0) {
        startIdx += "focus-".length
        try {
            val dash = hints.indexOf('-', startIdx)
            val numStart = dash + 1
            var numberEnd = hints.indexOf(',', numStart)
            // For "focus-120-80", x is read from the digits between the prefix and the next dash.
            val x: Float = hints.substring(startIdx, dash).toInt().toFloat()
            var endIdx: Int = numberEnd
            if (endIdx < 0) {
                endIdx = hints.length
            }
            val y: Float = hints.substring(numStart, endIdx).toInt().toFloat()
            // Divides the pixel point by the original size to get fractions. With width 240 and
            // height 160, "focus-120-80" gives Focus(0.5, 0.5).
            return Focus(x / image.original_width, y / image.original_height)
        } catch (e: NumberFormatException) {
        }
    }
    // Reached when there is no "focus-" token or a coordinate is not an integer, since
    // NumberFormatException is caught.
    return null
}

/**
 * Matches "nocrop" anywhere in the hints and is false when the hints are null.
 */
private fun parseNoCrop(image: Image): Boolean = image.original_hints?.contains("nocrop") == true

fun Image.toValidImage(): ValidImage? {
    return if (hasNoValidUrls(this)) {
        null
    } else ValidImage.create(
        originalURL?.trimStat(),
        smallURL?.trimStat(),
        mediumURL?.trimStat(),
        largeURL?.trimStat(),
        xlargeURL?.trimStat(),
        original_width,
        original_height,
        attribution?.trimStat(),
        canSaveImage,
        getDominantColors(this),
        canShowFullBleed(),
        isStill(),
        parseFocus(this),
        parseNoCrop(this)
    )
}
