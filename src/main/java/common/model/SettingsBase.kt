package common.model

/**
 * Base class of the settings models that the server sends as JSON.
 */
open class SettingsBase : BaseModel()
