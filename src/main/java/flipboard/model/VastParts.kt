package flipboard.model

import core.json.Base

/** A creative of a [VastAd]: its linear (video) part. */
class Creative(
    val Linear: Linear?
) : Base()

/** The tracking events of a [Linear] creative. */
class TrackingEvents(
    val Tracking: List<Tracking>?
) : Base()

/** The URLs to call at each point of a video ad's playback. */
class Tracking(
    val start: List<String>? = null,
    val firstQuartile: List<String>? = null,
    val midpoint: List<String>? = null,
    val thirdQuartile: List<String>? = null,
    val complete: List<String>? = null,
    val pause: List<String>? = null,
    val fullscreen: List<String>? = null
) : Base()
