/*
 * Pulls click, tracking and media data out of a parsed VAST object and picks an MP4 file to play.
 * Each getter reads only the first creative's Linear element and returns null if any step of the
 * chain is null.
 */
package app.vast

import flipboard.model.MediaFile
import flipboard.model.Tracking
import flipboard.model.Vast

fun getClickThroughUrl(vast: Vast?): String? {
    return vast?.Ad?.Creatives?.firstOrNull()?.Linear?.VideoClicks?.ClickThrough
}

fun getClickTrackingUrls(vast: Vast?): List<String>? {
    return vast?.Ad?.Creatives?.firstOrNull()?.Linear?.VideoClicks?.ClickTracking
}

fun getMediaFiles(vast: Vast?): List<MediaFile>? {
    return vast?.Ad?.Creatives?.firstOrNull()?.Linear?.MediaFiles
}

fun getTrackingEvents(vast: Vast?): List<Tracking>? {
    return vast?.Ad?.Creatives?.firstOrNull()?.Linear?.TrackingEvents?.Tracking
}

/** Returns the widest media file whose type contains "mp4", or null if there is none. */
fun pickWidestMp4(list: List<MediaFile>?) : MediaFile? {
    if (list == null) {
        return null
    }
    // Files whose type is null are dropped, and the match is case-sensitive, so a type of "MP4" is
    // not kept.
    val filtered = list.filter { it.type?.contains("mp4") == true }
    return filtered.maxBy { it.width }
}
