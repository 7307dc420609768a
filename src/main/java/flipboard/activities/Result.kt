package flipboard.activities

import android.app.Activity
import android.content.Intent

/** What a screen started for a result gave back: its result code and data. */
class Result(val resultCode: Int, val data: Intent?) {
    val isSuccessful: Boolean
        get() = resultCode == Activity.RESULT_OK
}
