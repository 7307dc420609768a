/*
 * Lists the issue types a user can pick, each pairing a label with an id.
 */
package flipboard.jira

internal enum class IssueType(val displayName: String, val id: String) {
    BUG("Bug", "1"),
    FEATURE("Feature", "2"),
    TASK("Task", "3")
}
