package lib.toolbox

/**
 * Receives the messages a [Broadcaster] sends: the sender, the message and its optional data.
 */
interface MessageObserver<S, M, D> {
    fun onMessage(sender: S, message: M, data: D)
}
