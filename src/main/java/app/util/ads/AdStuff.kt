package app.util.ads

/** An ad item view that logs its ad's impression once it is shown. */
interface AdStuff {
    fun trackImpression()
}
