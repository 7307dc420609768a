/*
 * Handles a failed comment request by turning off the row's loading state and showing an error
 * built by inserting the remove-button label into the short failure title format.
 */
package flipboard.gui.comments

import app.resources.R
import app.util.StringFormatter
import flipboard.activities.BaseActivity
import io.reactivex.functions.Consumer

internal class CommentErrorConsumer(private val viewHolder: CommentViewHolder, private val activity: BaseActivity) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        viewHolder.setLoading(false)
        val failedFormat = activity.getString(R.string.social_error_short_title_format)
        val delete = activity.getString(R.string.remove_button)
        activity.dialogHelper.showError(StringFormatter.format(failedFormat, delete))
    }
}
