package flipboard.model

/** The ad metric URLs of an item that is an ad. */
class ValidAdMetrics(val tapToExpand: String?)
