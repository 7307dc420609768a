package flipboard.model

/**
 * The user's state as the Flap server keeps it (`/v1/userstate/getState` and `putState`): the sections of the
 * table of contents, the muted authors and source domains, the hidden URLs, push settings, and the revision
 * that orders the changes. A put answers with the new [revision] (and the [userid]).
 */
class UserState() : FlapObjectResult<Any>() {
    @JvmField
    var userid: Long = 0
    @JvmField
    var revision: Int = 0
    @JvmField
    var state: State? = null
    /** The user's statistics as the user info last reported them. */
    @JvmField
    var statistics: Map<String, Any>? = null

    /** A state to upload for [userid]: [current]'s data, with the sections left to [addSection]. */
    constructor(userid: Long, current: UserState?) : this() {
        this.userid = userid
        val currentState = current?.state
        val currentData = currentState?.data
        state = State().also { s ->
            s.revision = currentState?.revision ?: 0
            s.data = Data().also { d ->
                if (currentData != null) {
                    d.mutedAuthors.addAll(currentData.mutedAuthors)
                    d.mutedSourceDomains.addAll(currentData.mutedSourceDomains)
                    d.hiddenURLs.addAll(currentData.hiddenURLs)
                    d.rateMeReply = currentData.rateMeReply
                    d.prominenceOverrideType = currentData.prominenceOverrideType
                    d.pushNotificationSettings = currentData.pushNotificationSettings
                }
            }
        }
        statistics = current?.statistics
    }

    /** The state that a user info carries: its sections, if it names any. */
    constructor(userInfo: UserInfo) : this() {
        userid = userInfo.userid?.toLongOrNull() ?: 0
        state = State().also { it.data = Data() }
    }

    fun getRevision(): Int = state?.revision ?: revision

    /** The server holds no state for the user yet. */
    fun empty(): Boolean = state?.data == null

    fun addSection(section: TocSection?) {
        if (section != null) {
            data().tocSections.add(section)
        }
    }

    fun isHiddenURL(url: String?): Boolean = url != null && state?.data?.hiddenURLs?.contains(url) == true

    /** Hides [url]; true if it was not hidden yet. */
    fun addHiddenURL(url: String): Boolean {
        val urls = data().hiddenURLs
        return if (url in urls) false else urls.add(url)
    }

    fun isAuthorMuted(author: MutedAuthor): Boolean = state?.data?.mutedAuthors?.any { it.matches(author) } == true

    /** Mutes the [authors]; true if any was not muted yet. */
    fun muteAuthors(authors: List<MutedAuthor>): Boolean {
        val muted = data().mutedAuthors
        var changed = false
        for (author in authors) {
            if (muted.none { it.matches(author) }) {
                muted.add(author)
                changed = true
            }
        }
        return changed
    }

    /** Unmutes the [authors]; true if any was muted. */
    fun unmuteAuthors(authors: List<MutedAuthor>): Boolean =
        data().mutedAuthors.removeAll { muted -> authors.any { muted.matches(it) } }

    fun getPushNotificationSettings(): Map<String, Boolean>? = state?.data?.pushNotificationSettings

    fun setPushNotificationSettings(settings: Map<String, Boolean>?) {
        data().pushNotificationSettings = settings
    }

    private fun data(): Data {
        val s = state ?: State().also { state = it }
        return s.data ?: Data().also { s.data = it }
    }

    class State {
        @JvmField
        var revision: Int = 0
        /** The server found nothing changed since the revision asked for. */
        @JvmField
        var unmodified: Boolean = false
        @JvmField
        var data: Data? = null
    }

    class Data {
        @JvmField
        var tocSections: MutableList<TocSection> = ArrayList()
        @JvmField
        var mutedAuthors: MutableList<MutedAuthor> = ArrayList()
        @JvmField
        var mutedSourceDomains: MutableList<String> = ArrayList()
        @JvmField
        var hiddenURLs: MutableList<String> = ArrayList()
        @JvmField
        var rateMeReply: String? = null
        @JvmField
        var prominenceOverrideType: String? = null
        @JvmField
        var pushNotificationSettings: Map<String, Boolean>? = null

        fun getMutedAuthors(): List<MutedAuthor> = mutedAuthors
    }

    /** An author whose items the user doesn't want to see, on one service. */
    class MutedAuthor {
        @JvmField
        var authorID: String? = null
        @JvmField
        var authorUsername: String? = null
        @JvmField
        var authorDisplayName: String? = null
        @JvmField
        var serviceName: String? = null

        fun matches(other: MutedAuthor): Boolean = authorID != null && authorID == other.authorID && serviceName == other.serviceName
    }
}
