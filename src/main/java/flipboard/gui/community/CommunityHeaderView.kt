package flipboard.gui.community

import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView
import app.resources.LayoutRes
import app.resources.ResourceIds
import app.util.AppUtils
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.gui.bindView
import flipboard.service.Section
import flipboard.util.ImageLoader
import flipboard.util.bindTo

/** The cover header of a group magazine: its image, title, description and metrics (members, stories …). */
class CommunityHeaderView(context: Context) : FrameLayout(context) {
    private val backgroundImage: FLMediaView by bindView(ResourceIds.feed_header_community_background_image)
    private val titleView: TextView by bindView(ResourceIds.feed_header_community_title)
    private val subtitleView: TextView by bindView(ResourceIds.feed_header_community_subtitle)
    private val metricBar: MetricBar by bindView(ResourceIds.feed_header_community_metric_bar)

    init {
        inflate(context, LayoutRes.feed_header_community, this)
    }

    fun bind(section: Section) {
        ImageLoader.with(context).centerCrop().load(section.imageUrl).into(backgroundImage)
        titleView.text = section.displayTitle
        AppUtils.setTextOrHide(subtitleView, section.meta.authorDescription ?: section.description)
        AppUtils.observeOnMain(section.getSidebarGroupsObservable()).bindTo(this).subscribe { groups ->
            groups.firstOrNull { !it.metrics.isNullOrEmpty() }?.metrics?.forEach { metricBar.addMetric(it) }
        }
    }
}
