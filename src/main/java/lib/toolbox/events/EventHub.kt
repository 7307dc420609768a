package lib.toolbox.events

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * A hot stream of events: whatever is [post]ed goes to everyone subscribed to [events] at that time.
 * Events may be posted from any thread.
 */
open class EventHub<E : Any> {
    private val subject = PublishSubject.create<E>().toSerialized()

    fun post(event: E) {
        subject.onNext(event)
    }

    fun events(): Observable<E> = subject
}
