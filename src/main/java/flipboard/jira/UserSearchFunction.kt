package flipboard.jira

import flipboard.jira.model.User
import flipboard.service.FlipboardManager
import j.a.a0.f_2
import j.a.m_2

/**
 * Searches Jira users for the typed text; blank text yields an empty list.
 */
internal object UserSearchFunction : f_2<CharSequence, m_2<List<User>>> {
    override fun apply(newText: CharSequence): m_2<List<User>> {
        return if (newText.isBlank()) {
            m_2.c(emptyList())
        } else {
            FlipboardManager.instance
                .jiraClient
                .api
                .searchUsers(newText.toString())
                .g(UserSearchErrorFallback)
        }
    }
}
