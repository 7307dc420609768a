/*
 * The top-level body posted to create an issue, with every value nested under fields.
 */
package flipboard.jira.model

import app.json.JsonModel

class Issue(val fields: IssueFields): JsonModel()
