/*
 * Header view holder for a community section. It shows the section image, title and subtitle, then
 * loads the section's sidebar groups off the main thread and fills the metric bar. Tapping the
 * contributors metric is forwarded to the action listener.
 */
package app.board.layout

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.resources.ColorRes
import app.resources.LayoutRes
import app.resources.ResourceIds
import app.util.getColorCompat
import app.util.observeOnMain
import app.util.rx.DisposableSubscriber
import app.util.setTextOrHide
import app.util.subscribeOnIo
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.service.Section
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader
import io.reactivex.functions.Consumer

class CommunityHeaderHolder(
    parent: ViewGroup,
    private val actionHandler: SectionFeedController.SectionActionListener
) : SectionItemHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.feed_header_community, parent, false)) {
    private val backgroundImage: FLMediaView = itemView.findViewById(ResourceIds.feed_header_community_background_image)
    private val titleView: TextView = itemView.findViewById(ResourceIds.feed_header_community_title)
    private val subtitleView: TextView = itemView.findViewById(ResourceIds.feed_header_community_subtitle)
    private val metricBar: MetricBar = itemView.findViewById(ResourceIds.feed_header_community_metric_bar)

    init {
        // Selected and unselected text share the same colour, so selecting a metric does not
        // change its text colour.
        metricBar.selectedTextColor = itemView.context.getColorCompat(ColorRes.white)
        metricBar.unselectedTextColor = itemView.context.getColorCompat(ColorRes.white)

        // The listener gets the clicked metric's id. Only "contributors", and only for a logged-in
        // user, calls onLayoutClicked; any other tap does nothing.
        metricBar.onMetricClickListener = {
            if (FlipboardManager.instance.user.isLoggedIn && it == "contributors") {
                actionHandler.onLayoutClicked()
            }
        }
    }
    override fun bind(packageItem: PackageItem, section: Section) {
        val imageUrl = section.imageUrl
        if (imageUrl != null) {
            ImageLoader.with(itemView.context).load(imageUrl).into(backgroundImage)
        } else {
            backgroundImage.clear()
        }
        titleView.text = section.displayTitle
        subtitleView.setTextOrHide(section.meta.authorDescription)
        // Groups are fetched on the IO scheduler, filtered by SidebarGroupFilter, then delivered
        // on the main thread so doOnNext can touch the views; DisposableSubscriber only consumes
        // the stream.
        section.getSidebarGroupsObservable().subscribeOnIo()
            .map(SidebarGroupFilter)
            .observeOnMain()
            .doOnNext(Consumer {
                // The first group whose metrics list is non-empty is used. Groups with null or
                // empty metrics are skipped, and if none qualify the bar is left as it was.
                it.firstOrNull {
                    it.metrics?.isNotEmpty() ?: false
                }?.let {
                    metricBar.addMetrics(it.metrics.orEmpty(), RejectMetricFilter)
                }
            }).subscribe(DisposableSubscriber())
    }
}
