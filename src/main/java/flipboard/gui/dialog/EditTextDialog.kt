/*
 * Builds a dialog around one FLEditText. Callers set the public configuration properties before
 * the dialog is created, and onCreateDialog applies each non-null one to the inflated field.
 * editText exposes that field from dialog creation until the view is destroyed.
 */
package flipboard.gui.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import app.resources.ResourceIds
import com.rengwuxian.materialedittext.validation.METValidator
import flipboard.gui.FLEditText

class EditTextDialog : FLChoiceDialogFragment() {
    var singleLine: Boolean = false

    var text: CharSequence? = null

    /**
     * Assigned in onCreateDialog and cleared in onDestroyView, so it reads null outside that
     * window.
     */
    var editText: FLEditText? = null
        private set

    private var hint: CharSequence? = null
    var inputType: Int? = null
    var maxCharacters: Int? = null
    /**
     * Validators are attached only when onCreateDialog runs; entries added afterwards never reach
     * an existing field.
     */
    val textWatchers: MutableList<METValidator> = mutableListOf()

    var maxLines: Int? = null


    override fun onDestroyView() {
        super.onDestroyView()
        editText = null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val content = View.inflate(context, app.resources.LayoutRes.basic_edittext_dialog, null)
        val inputField = content.findViewById<FLEditText>(ResourceIds.edit_text)
        editText = inputField

        setContentView(content)

        // The content view is set before super.onCreateDialog builds the dialog; if that result is
        // not an FLAlertDialog, the cast throws ClassCastException.
        val dialog = super.onCreateDialog(savedInstanceState) as FLAlertDialog
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        inputType?.let { inputField.setRawInputType(it) }
        maxCharacters?.let { inputField.setMaxCharacters(it) }

        inputField.setSingleLine(singleLine);
        hint?.let { inputField.setHint(it) }

        text?.let {
            inputField.setText(it)
            // Move to the end
            inputField.setSelection(it.length)
        }

        for (watcher in textWatchers) {
            inputField.addValidator(watcher)
        }

        maxLines?.let { inputField.setMaxLines(it) }

        return dialog
    }
}
