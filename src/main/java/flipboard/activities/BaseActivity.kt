package flipboard.activities

import androidx.appcompat.app.AppCompatActivity

/**
 * Minimal stand-in of helper B's BaseActivity (helper C needs only the widget extras' names); the merge
 * keeps B's class and adds these two constants to its companion.
 */
abstract class BaseActivity : AppCompatActivity() {

    companion object {
        /** Which home-screen widget (small, medium, large) started an activity. */
        const val extraWidgetType = "extra_widget_type"

        /** Which part of the widget was tapped (main, logo, sample). */
        const val extraWidgetTapType = "extra_widget_tap_type"
    }
}
