/*
 * Builds the PullRefreshConfig for pull-to-refresh, filling it from the application context and
 * resources held by FlipboardManager. Each call constructs a new config object, so one caller's
 * changes do not reach another's.
 */
package flipboard.gui

import core.res.R
import app.util.AppUtils
import flipboard.app.flip.refresh.PullRefreshConfig
import flipboard.service.FlipboardManager

/**
 * Provide style for pull refresh
 */
object PullRefreshStyleProvider {

    fun provideStyle(): PullRefreshConfig {
        val manager = FlipboardManager.instance;
        return PullRefreshConfig().apply {
            contentColor = AppUtils.getColor(manager.appContext, R.color.background_light);

            upDrawable = AppUtils.getDrawableCompat(manager.appContext, R.drawable.background_pattern)
            upIcon = AppUtils.getDrawableCompat(manager.appContext, R.drawable.pull_refresh)

            pullUpText = manager.appContext.getString(R.string.flip_down_to_refresh)
            releaseUpText = manager.appContext.getString(R.string.release_to_refresh)

            // The down texts ask to load more and the up texts ask to refresh. Both come from
            // string resources, so they follow the device locale.
            pullDownText = manager.appContext.getString(R.string.flip_up_to_load_more)
            releaseDownText = manager.appContext.getString(R.string.release_to_load_more)

            stickyHeight = manager.resources.getDimensionPixelSize(R.dimen.item_space)
            textAppearance = manager.getTextAppearance()

            // The pull height is capped at the manager's fixed height, and automatic sticking is
            // turned off.
            maxPullHeight = manager.getFixedHeight()
            enableAutoSticky = false;
        }
    }

}
