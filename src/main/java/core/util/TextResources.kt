package core.util

import android.content.Context

/** The styled text of the string resource [resId], or null when [resId] is 0 (no text). */
fun getText(context: Context, resId: Int): CharSequence? = if (resId == 0) null else context.getText(resId)
