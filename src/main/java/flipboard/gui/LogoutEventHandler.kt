/*
 * Clears the Flipboard TV red dot by calling the callback with false for DefaultHelper or
 * EmptyDialogFragment events, and ignores every other event.
 */
package flipboard.gui

import flipboard.util.BaseHelper
import flipboard.util.DefaultHelper
import flipboard.util.EmptyDialogFragment
import io.reactivex.functions.Consumer

internal class LogoutEventHandler(private val showFlipboardTvRedDot: (Boolean ) -> Unit) : Consumer<BaseHelper> {

	override fun accept(event: BaseHelper) {
		if (event is DefaultHelper|| event is EmptyDialogFragment) {
			showFlipboardTvRedDot(false)
		}
	}
}
