/*
 * Holds a new issue's values; ids are wrapped in Field, and components and labels may be null.
 */
package flipboard.jira.model

import app.json.JsonModel

class IssueFields(
    val project: Field,
    val components: List<Field>?,
    val labels: List<String>?,
    val issuetype: Field,
    val reporter: Field,
    val summary: String,
    val description: String
): JsonModel()
