/*
 * Wraps an id that references a project, component, issue type or reporter.
 */
package flipboard.jira.model

import app.json.JsonModel

class Field(val id: String): JsonModel()
