package toolkit.tracking

import java.util.LinkedList

/**
 * What a crash report carries besides the stack trace: the last steps the app took ([breadcrumbs]) and the
 * record of the previous run's crash, if it crashed.
 */
class CrashInfo(private val previousCrash: String?) {

    /** The most recent steps, oldest first; only the last [MAX_BREADCRUMBS] are kept. */
    val breadcrumbs: MutableList<String> = object : LinkedList<String>() {
        override fun add(element: String): Boolean {
            synchronized(this) {
                if (size >= MAX_BREADCRUMBS) {
                    removeFirst()
                }
                return super.add(element)
            }
        }
    }

    override fun toString(): String {
        val steps = synchronized(breadcrumbs) { breadcrumbs.joinToString("\n") }
        return "breadcrumbs:\n$steps\npreviousCrash: ${previousCrash ?: "none"}"
    }

    companion object {
        const val MAX_BREADCRUMBS = 50
    }
}
