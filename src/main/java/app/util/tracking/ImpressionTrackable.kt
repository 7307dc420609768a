package app.util.tracking

import flipboard.util.VisibilityHelper

/** An ad view that logs its own impression when it is shown (its [VisibilityHelper] sees it come into sight). */
interface ImpressionTrackable : VisibilityHelper.VisibilityListener {
    fun logImpression()

    override fun onVisible() = logImpression()
}
