package app.toolbox.events

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** Broadcasts events of type [T] to whoever subscribes to [events] at the time of [post]. */
class EventBus<T : Any> {
    private val subject = PublishSubject.create<T>().toSerialized()

    fun post(event: T) = subject.onNext(event)

    fun events(): Observable<T> = subject.hide()

    /** The app-wide events: [Event.Dismissed] asks the shown popovers to close. */
    sealed class Event {
        object Dismissed : Event()
    }

    companion object {
        @JvmStatic
        val instance = EventBus<Event>()
    }
}
