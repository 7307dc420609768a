package flipboard.service

/** Loads the content guide and the other static files of the Flap server. */
class ContentGuideLoader {
    companion object {
        /** The static files the Flap server serves (FlapClient.buildStaticFileUrl accepts only these). */
        @JvmField
        val staticFiles: Set<String> = setOf("config.json", "contentGuide.json", "premiumContentGuide.json", "services.json", "firstLaunchFeedDirect.json")
    }
}
