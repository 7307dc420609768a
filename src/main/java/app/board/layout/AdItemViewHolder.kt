/*
 * Reserves list space for an ad: bind sizes a blank placeholder view to match the ad's own view,
 * and count reports the ad's position.
 */
package app.board.layout

import android.view.View
import android.view.ViewGroup
import flipboard.gui.Countable
import flipboard.gui.MarginViewGroup
import flipboard.service.Section

class AdItemViewHolder(parent: ViewGroup) : SectionItemHolder(View(parent.context)), Countable {
    lateinit var item: AdShadowItem

    /**
     * Reads item, so it may be called only after bind has set it; otherwise the lateinit access
     * throws.
     */
    override fun count(): Int {
        return item.adHolder.ad.position
    }

    public override fun bind(packageItem: PackageItem, section: Section) {
        item = packageItem as AdShadowItem

        val view: View = item.adHolder.adViewHolder.getView()

        // Take the same size as the ad's view
        itemView.layoutParams = ViewGroup.LayoutParams(MarginViewGroup.getChildWidth(view), MarginViewGroup.getChildHeight(view))
    }
}
