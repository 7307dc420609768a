package flipboard.gui

import flipboard.service.TargetHolder
import flipboard.service.TopicalBoardCreated
import flipboard.service.UnreadCountChanged
import j.a.a0.g_2

internal object UserEventFilter : g_2<TargetHolder> {
	override fun a(it: TargetHolder): Boolean {
		return it is TopicalBoardCreated || it is UnreadCountChanged
	}
}
