package app.vast

/** Told the steps of a VAST video ad's playback, e.g. to report them to the ad's verification. */
interface VastEventListener {
    fun onStart(width: Float, density: Float)
    fun onFirstQuartile()
    fun onMidpoint()
    fun onThirdQuartile()
    fun onComplete()
    fun onImpression()
    fun onFullscreen()
}
