package app.util.tracking

/** An ad view that logs its own impression when it is shown. */
interface ImpressionTrackable {
    fun logImpression()
}
