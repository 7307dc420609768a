package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import flipboard.app.R

/** A user's or publisher's name, followed by a verified badge when the account is verified. */
class UsernameTextView : FLTextView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /** [verifiedType] is the server's verification kind (e.g. "verified", "publisher"); null or empty shows no badge. */
    fun setVerifiedType(verifiedType: String?) {
        val badge = if (verifiedType.isNullOrEmpty()) null else ContextCompat.getDrawable(context, R.drawable.ic_verified_badge)
        setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, badge, null)
    }
}
