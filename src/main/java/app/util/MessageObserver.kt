package app.util

/** Receives the messages an observable object (a section, the user session …) sends to its observers. */
interface MessageObserver<T, M, D> {
    fun onMessage(sender: T, message: M, data: D)
}
