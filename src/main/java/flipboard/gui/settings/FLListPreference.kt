/*
 * Restyles a list preference's row and replaces its choice dialog with one built by
 * FLAlertDialog's builder. onBindView sets the shared default typeface on the title and summary,
 * and lets the title wrap to two lines. showDialog finds the stored value's position, shows the
 * entries as single choice items with that one checked, and stores a tapped entry only if the
 * change listener accepts it.
 */
package flipboard.gui.settings

import android.content.Context
import android.os.Bundle
import android.preference.ListPreference
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import flipboard.gui.dialog.FLAlertDialog
import flipboard.service.FlipboardManager

public class FLListPreference : ListPreference {

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    override fun onBindView(view: View) {
        super.onBindView(view)

        val titleView = view.findViewById(android.R.id.title) as TextView
        titleView.setTypeface(FlipboardManager.instance.defaultTypeface)
        titleView.setSingleLine(false)
        titleView.maxLines = 2

        val summaryView = view.findViewById(android.R.id.summary) as TextView
        summaryView.setTypeface(FlipboardManager.instance.defaultTypeface)
    }

    override fun showDialog(state: Bundle?) {
        var clickedDialogEntryIndex: Int
        val value = getValue()
        val entryValues = entryValues
        if (entryValues != null) {
            // indexOf compares the stored value with each entry value, and a null or absent value
            // gives -1, so no item starts checked; for example, entry values [a, b, c] and value b
            // give index 1.
            clickedDialogEntryIndex = entryValues.indexOf(value)
        } else {
            clickedDialogEntryIndex = -1
        }

        val builder = FLAlertDialog.FLAlertDialogBuilder(context)
        builder.setTitle(title)
        builder.setIcon(dialogIcon)

        builder.setSingleChoiceItems(entries, clickedDialogEntryIndex) { dialog, which ->
            if (which >= 0 && entryValues != null) {
                val value = entryValues[which].toString()

                // Explicitly call changeListener and change preference storage value if it returns true.
                if (this.callChangeListener(value)) {
                    setValue(value)
                }
            }
        }

        // A custom view from onCreateDialogView takes the place of the message, and dialogMessage
        // is shown only when there is none.
        val contentView = onCreateDialogView()
        if (contentView != null) {
            onBindDialogView(contentView)
            builder.setView(contentView)
        } else {
            builder.setMessage(dialogMessage)
        }

        builder.showDialog()
    }

}
