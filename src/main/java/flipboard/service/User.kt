package flipboard.service

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Minimal user session (helper G, for the tablet home; helper F owns the full one): the signed-in user's
 * accounts, followed sections, magazines and unread-notification count, and the bus that announces their changes.
 */
class User(val uid: String) {

    private val accounts = mutableListOf<Account>()
    private val followed = mutableListOf<Section>()
    private val magazines = mutableListOf<Any>()
    private var lastUserInfoRefresh = 0L

    val sections: List<Section>
        get() = followed

    var unreadCount: Int = 0
        set(value) {
            field = value
            eventBus.post(UnreadNotificationsUpdated(this))
        }

    /** True until the user has signed in with a Flipboard account. */
    fun needsFlipboardLogin(): Boolean = findAccount("flipboard") == null

    fun findAccount(service: String): Account? = accounts.firstOrNull { it.service == service }

    fun addAccount(account: Account) {
        accounts.removeAll { it.service == account.service }
        accounts.add(account)
        eventBus.post(SectionsChanged(this, false))
    }

    fun getAllMagazines(): List<Any> = magazines

    fun setSections(sections: List<Section>) {
        followed.clear()
        followed.addAll(sections)
        eventBus.post(SectionsChanged(this, true))
    }

    /** Moves a followed section, e.g. after the user dragged its tile. */
    fun moveSection(from: Int, to: Int, ignoreCoverStories: Boolean) {
        if (from in followed.indices && to in followed.indices) {
            followed.add(to, followed.removeAt(from))
            eventBus.post(SectionsChanged(this, false))
        }
    }

    fun removeSection(section: Section) {
        if (followed.remove(section)) {
            eventBus.post(SectionsChanged(this, true))
        }
    }

    /** The user's info is refreshed at most once an hour, and only for a signed-in user. */
    fun shouldRefreshUserInfo(now: Long): Boolean = !needsFlipboardLogin() && now - lastUserInfoRefresh > USER_INFO_REFRESH_INTERVAL

    fun refreshUserInfo(callback: Runnable?) {
        lastUserInfoRefresh = System.currentTimeMillis()
        eventBus.post(SectionsChanged(this, false))
        callback?.run()
    }

    /** Posts the user's events to whoever listens. */
    class EventBus<T : Any> {
        private val subject = PublishSubject.create<T>().toSerialized()

        fun events(): Observable<T> = subject

        fun post(event: T) = subject.onNext(event)
    }

    companion object {
        private const val USER_INFO_REFRESH_INTERVAL = 60 * 60 * 1000L

        @JvmStatic
        val eventBus = EventBus<Any>()
    }
}

/** The unread-notification count of [user] changed. */
class UnreadNotificationsUpdated(val user: User)

/** The followed sections of [user] changed; [contentsChanged] when sections were added or removed. */
class SectionsChanged(val user: User, val contentsChanged: Boolean)
