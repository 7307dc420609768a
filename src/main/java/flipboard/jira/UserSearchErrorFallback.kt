/*
 * Turns any error into an empty user list, hiding search failures from subscribers.
 */
package flipboard.jira

import flipboard.jira.model.User
import io.reactivex.functions.Function

internal object UserSearchErrorFallback : Function<Throwable, List<User>> {
    override fun apply(it: Throwable): List<User> {
        return emptyList()
    }
}
