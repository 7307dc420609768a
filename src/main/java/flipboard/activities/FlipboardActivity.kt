package flipboard.activities

/**
 * A [BaseActivity] for the main Flipboard screens. Its listener types are the base ones, named here too so
 * callers can write `FlipboardActivity.BackPressedListener`.
 */
abstract class FlipboardActivity : BaseActivity() {

    fun interface BackPressedListener : BaseActivity.BackPressedListener

    fun interface ActivityResultListener : BaseActivity.ActivityResultListener

    /** The flip view that shows this screen's pages (tablet home, section), if it has one. */
    var pageFlipView: flipboard.flip.FlipView? = null
        private set

    fun setFlipView(view: flipboard.flip.FlipView?) {
        pageFlipView = view
    }
}
