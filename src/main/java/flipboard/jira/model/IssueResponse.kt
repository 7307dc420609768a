/*
 * The creation response; its key is what addIssueAttachments takes to attach files.
 */
package flipboard.jira.model

import app.json.JsonModel

class IssueResponse(val key: String): JsonModel()
