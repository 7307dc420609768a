package lib.toolbox.events

/**
 * An [EventHub] whose events carry a [type] ([T], usually an enum) that subscribers can tell apart.
 */
class TypedBus<E : TypedBus.Event<T>, T> : EventHub<E>() {

    open class Event<T>(@JvmField val type: T)
}
