package flipboard.activities

/** View model scoped to a whole activity (rather than one of its pages). */
open class ActivityViewModel : BaseViewModel()
