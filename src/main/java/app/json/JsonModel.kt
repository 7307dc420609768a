package app.json

/** The JSON model base class, under the name some models use for it. */
typealias JsonModel = common.model.BaseModel
