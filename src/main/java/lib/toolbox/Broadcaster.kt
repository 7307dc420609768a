package lib.toolbox

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Base of objects that tell registered [MessageObserver]s about their changes. [S] is the
 * subclass itself (the sender each observer receives), [M] the message type, [D] the data.
 */
abstract class Broadcaster<S, M, D> {
    private val observers = CopyOnWriteArrayList<MessageObserver<S, M, D>>()

    fun addObserver(observer: MessageObserver<S, M, D>) {
        observers.addIfAbsent(observer)
    }

    fun removeObserver(observer: MessageObserver<S, M, D>) {
        observers.remove(observer)
    }

    @Suppress("UNCHECKED_CAST")
    fun notifyObservers(message: M, data: D) {
        for (observer in observers) {
            observer.onMessage(this as S, message, data)
        }
    }
}
