package app.vast

import flipboard.model.MediaFile
import flipboard.model.Tracking
import flipboard.model.Vast

fun getClickThroughUrl(vast: Vast?): String? {
    return vast?.ad?.creatives?.firstOrNull()?.linear?.videoClicks?.clickThrough
}

fun getClickTrackingUrls(vast: Vast?): List<String>? {
    return vast?.ad?.creatives?.firstOrNull()?.linear?.videoClicks?.clickTracking
}

fun getMediaFiles(vast: Vast?): List<MediaFile>? {
    return vast?.ad?.creatives?.firstOrNull()?.linear?.mediaFiles
}

fun getTrackingEvents(vast: Vast?): List<Tracking>? {
    return vast?.ad?.creatives?.firstOrNull()?.linear?.trackingEvents?.tracking
}

/** Returns the widest media file whose type contains "mp4", or null if there is none. */
fun pickWidestMp4(list: List<MediaFile>?) : MediaFile? {
    if (list == null) {
        return null
    }
    val filtered = list.filter { it.type?.contains("mp4") == true }
    return filtered.maxBy { it.width }
}
