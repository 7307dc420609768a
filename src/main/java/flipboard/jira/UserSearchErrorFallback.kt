package flipboard.jira

import flipboard.jira.model.User
import j.a.a0.f_2

internal object UserSearchErrorFallback : f_2<Throwable, List<User>> {
    override fun apply(it: Throwable): List<User> {
        return emptyList()
    }
}
