package flipboard.gui

import flipboard.util.BaseHelper
import flipboard.util.DefaultHelper
import flipboard.util.EmptyDialogFragment
import io.reactivex.functions.Consumer as e_2

internal class LogoutEventHandler(private val showFlipboardTvRedDot: (Boolean ) -> Unit) : e_2<BaseHelper> {

	override fun accept(event: BaseHelper) {
		if (event is DefaultHelper|| event is EmptyDialogFragment) {
			showFlipboardTvRedDot(false)
		}
	}
}
