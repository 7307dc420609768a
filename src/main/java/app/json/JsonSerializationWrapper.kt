package app.json

/** The JSON reader/writer, under the name some callers use for it. */
typealias JsonSerializationWrapper = JsonParser
