package common.model

/**
 * Base class of the models that are read from and written to JSON (by [app.json.JsonParser]).
 */
open class BaseModel
