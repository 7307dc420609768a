package flipboard.gui.section

/** A span of a text with where it starts and ends, to set it again on another text. */
class SpanRange(val span: Any, val start: Int, val end: Int)
