package core.json

/** The JSON model base class, under the name some models use for it. */
typealias Base = common.model.BaseModel
