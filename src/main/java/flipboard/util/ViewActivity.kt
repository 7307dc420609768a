package flipboard.util

import android.view.View
import app.util.ScreenUtil
import flipboard.activities.BaseActivity

/** The app's activity that shows [view]. */
fun activityOf(view: View): BaseActivity = ScreenUtil.getActivity(view.context) as BaseActivity

/** The activity that shows this view. */
val View.activity: BaseActivity
    get() = activityOf(this)
