/*
 * Turns each typed query into an observable of matching users, so it can be passed to an RxJava
 * flatMap or switchMap over text changes.
 */
package flipboard.jira

import flipboard.jira.model.User
import flipboard.service.FlipboardManager
import io.reactivex.Observable
import io.reactivex.functions.Function

/**
 * Searches Jira users for the typed text; blank text yields an empty list.
 */
internal object UserSearchFunction : Function<CharSequence, Observable<List<User>>> {
    override fun apply(newText: CharSequence): Observable<List<User>> {
        // Whitespace-only text such as "  " also counts as blank and makes no network call.
        return if (newText.isBlank()) {
            Observable.just(emptyList())
        } else {
            // onErrorReturn turns a failed request into a value from UserSearchErrorFallback, so
            // the error never reaches the outer stream.
            FlipboardManager.instance
                .jiraApiClient
                .api
                .searchUsers(newText.toString())
                .onErrorReturn(UserSearchErrorFallback)
        }
    }
}
