package flipboard.toolbox.rx

/** A value that may be absent, for Rx streams (which can't carry null). */
class Optional<T>(val value: T?)
