/*
 * Enumerates the categories an issue can be filed under, each pairing a readable label with a
 * project id and an optional component id.
 */
package flipboard.jira

internal enum class IssueComponent(val displayName: String, val projectId: String, val componentId: String?) {
    CLIENT(
        displayName = "Android client issue",
        projectId = "13570",
        componentId = "14752"
    ),
    PLATFORM(
        displayName = "General platform issue",
        projectId = "13570",
        componentId = "14748"
    ),
    TOPIC(
        displayName = "Topic issue",
        projectId = "13570",
        componentId = "14755"
    ),
    AD(
        displayName = "Bad Ad",
        projectId = "13570",
        componentId = "15202"
    ),
    LOCALIZATION(
        displayName = "Localization issue",
        projectId = "13570",
        componentId = "14931"
    ),
    /**
     * CONTENT is the only entry with a different project id and a null component id, so code
     * building a components list must handle null.
     */
    CONTENT(
        displayName = "Content extraction issue",
        projectId = "10042",
        componentId = null
    )
}
