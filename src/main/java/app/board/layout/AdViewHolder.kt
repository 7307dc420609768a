/*
 * Shows an ad's view inside a FrameLayout container: create builds the themed container, and each
 * bind moves the ad's view into it, replacing whatever the container held before.
 */
package app.board.layout

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import app.resources.ThemeAttrs
import app.util.AppUtils
import flipboard.gui.HomescreenMraidAdView
import flipboard.service.AdManager
import flipboard.service.Section

class AdViewHolder(private val containerView: ViewGroup, private val adManager: AdManager)
    : SectionItemHolder(containerView) {

    public override fun bind(packageItem: PackageItem, section: Section) {
        val adItem = packageItem as AdItem
        val adView = adItem.adHolder.view
        // Only homescreen MRAID ad views get the ad manager; any other view is attached unchanged.
        if (adView is HomescreenMraidAdView) {
            adView.adManager = adManager
        }
        (adView.parent as? ViewGroup)?.removeView(adView)

        containerView.removeAllViews()
        containerView.addView(adView)
    }

    companion object {

        fun create(parent: ViewGroup, adManager: AdManager, fullscreenAdSpace: Boolean = false): AdViewHolder {
            val parentContext: Context = parent.context
            val containerView = FrameLayout(parentContext)
            // Width always fills the parent; height fills it only when fullscreenAdSpace is true,
            // otherwise it wraps the ad.
            containerView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    if (fullscreenAdSpace) ViewGroup.LayoutParams.FILL_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT)

            containerView.setBackgroundColor(AppUtils.getAttrColor(parentContext, ThemeAttrs.backgroundDefault))

            return AdViewHolder(containerView, adManager)
        }
    }
}
