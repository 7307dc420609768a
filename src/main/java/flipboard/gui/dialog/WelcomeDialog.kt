/*
 * Shows the TV welcome layout as a dialog fragment whose start-watching button only dismisses it.
 */
package flipboard.gui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.resources.LayoutRes
import app.resources.ResourceIds
import flipboard.gui.IconButton

class WelcomeDialog : FLDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(LayoutRes.tv_welcome_dialog, container)

        val watchFlipboardButton = view.findViewById<IconButton>(ResourceIds.tv_welcome_start_watching)
        // The click does nothing else: no navigation or result is sent.
        watchFlipboardButton.setOnClickListener {
            dismiss()
        }

        return view
    }
}
