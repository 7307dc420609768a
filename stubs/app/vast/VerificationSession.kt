// Stand-in for an IAB Open Measurement (OM SDK) ad session, which runs the ad vendors' verification scripts
// (the OM SDK is not served): it keeps the session's state as the SDK does and logs its events; no script runs.
package app.vast

import android.content.Context
import android.view.View
import flipboard.model.VendorVerification
import flipboard.util.FlipLogger

class VerificationSession private constructor(private val adView: View, private val vendors: List<String>) : VastEventListener {
    private var started = false
    private var finished = false
    private var impressionRecorded = false
    private var buffered = false

    private fun event(name: String) {
        if (started && !finished) log.debug("%s on %s for %s", name, adView.javaClass.simpleName, vendors)
    }

    fun start() {
        if (started || finished) return
        started = true
        event("sessionStart")
    }

    fun finishSession() {
        event("sessionFinish")
        finished = true
    }

    /** The ad was seen: told once per session. */
    fun recordImpression() {
        if (impressionRecorded || !started || finished) return
        impressionRecorded = true
        event("impression")
    }

    fun setBuffered(buffered: Boolean) {
        if (this.buffered != buffered) event(if (buffered) "bufferFinish" else "bufferStart")
        this.buffered = buffered
    }

    fun pause() = event("pause")
    fun resume() = event("resume")

    override fun onStart(width: Float, density: Float) = event("start width=$width density=$density")
    override fun onFirstQuartile() = event("firstQuartile")
    override fun onMidpoint() = event("midpoint")
    override fun onThirdQuartile() = event("thirdQuartile")
    override fun onComplete() = event("complete")
    override fun onImpression() = recordImpression()
    override fun onFullscreen() = event("fullscreen")

    companion object factory {
        private val log = FlipLogger.getOrCreate("open-measurement")

        /** A session measuring [adView] for the [scripts] of the ad's verification vendors. */
        @JvmStatic
        fun create(adView: View, context: Context, scripts: List<VendorVerification>): VerificationSession =
            VerificationSession(adView, scripts.map { it.vendorKey ?: it.url.orEmpty() })
    }
}
