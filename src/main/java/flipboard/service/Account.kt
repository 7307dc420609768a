package flipboard.service

import app.json.JsonParser
import flipboard.model.UserService

/**
 * An account of the user on a service (flipboard, twitter, a paywalled publisher …): what the server
 * says about it ([userService]) and what the app keeps beside it ([meta]); [id] is its row in the accounts table.
 */
class Account(var userService: UserService, var meta: Meta = Meta()) {

    /** Row id in the accounts table; -1 while it is not stored. */
    var id: Long = -1

    /** A new account of [session]'s user on the service [userService] describes. */
    @Suppress("UNUSED_PARAMETER")
    constructor(session: UserSession, userService: UserService) : this(userService)

    /** The account in the row of the accounts table that [task]'s cursor is on. */
    @Suppress("UNUSED_PARAMETER")
    constructor(session: UserSession, task: DbTask) : this(
        JsonParser.fromBytes(task.getBlob("descriptor"), UserService::class.java) ?: UserService(),
        task.getBlob("metaData")?.let { JsonParser.fromBytes(it, Meta::class.java) } ?: Meta()
    ) {
        id = task.getLong("id")
    }

    val service: String
        get() = userService.service.orEmpty()

    /** The accounts are keyed by service: one account per service. */
    val key: String
        get() = service

    val remoteId: String?
        get() = userService.userid

    val username: String?
        get() = userService.screenname

    val name: String?
        get() = userService.name

    val displayName: String?
        get() = name?.takeIf { it.isNotEmpty() } ?: username

    val icon: String?
        get() = userService.profileImageURL

    val iconUrl: String?
        get() = icon

    val avatarImageURL: String?
        get() = icon

    /** The service's access token, kept in the meta. */
    val token: String?
        get() = meta.token

    val isSubscriber: Boolean
        get() = userService.isSubscriber

    val isEntitled: Boolean
        get() = userService.isEntitled

    /** The subscription level on a subscription service: "all" or "none". */
    val type: String?
        get() = userService.subscriptionLevel

    /** Keeps a name and avatar the user just gave the server (its next account list says the same). */
    fun setName(name: String?) {
        userService.name = name
    }

    fun setAvatarUrl(url: String?) {
        userService.profileImageURL = url
    }

    override fun equals(other: Any?): Boolean =
        other is Account && JsonParser.toJson(userService) == JsonParser.toJson(other.userService)

    override fun hashCode(): Int = JsonParser.toJson(userService).hashCode()

    override fun toString(): String = "Account[$service: $username]"

    /** What the app keeps with an account. */
    class Meta {
        var token: String? = null

        /** Set when the meta changed locally and must be saved again. */
        @Transient
        @JvmField
        var modified: Boolean = false
    }

    companion object {
        /** Whether [service] is a publisher whose content needs a subscription (the config marks it so). */
        @JvmStatic
        fun isPaywallService(service: String?): Boolean =
            service != null && FlipboardManager.instance.getConfigService(service).isSubscriptionService
    }
}
