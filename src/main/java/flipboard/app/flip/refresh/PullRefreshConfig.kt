package flipboard.app.flip.refresh

import android.graphics.drawable.Drawable

/** How the pull-to-refresh (and pull-to-load-more) strip of a flip view looks and behaves. */
class PullRefreshConfig {
    var contentColor: Int = 0
    var upDrawable: Drawable? = null
    var upIcon: Drawable? = null
    var pullUpText: String? = null
    var releaseUpText: String? = null
    var pullDownText: String? = null
    var releaseDownText: String? = null
    var stickyHeight: Int = 0
    var textAppearance: Int = 0
    var maxPullHeight: Int = 0
    var enableAutoSticky: Boolean = true
}
