/*
 * Shows a magazine section's header with its cover image, title, description, contributor byline
 * and up to four profile metrics. Binding stores the cover item. The attach listener later reads
 * it to pick out contributor-load events for this section and refresh the byline on the main
 * thread. Metrics come from the cached commentary when it is still fresh; otherwise they are
 * fetched, and applied on the main thread when the response arrives.
 */
package app.board.layout

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.board.layout.SectionFeedController.SectionActionListener as ActionHandler
import app.resources.AttrRes
import app.resources.DrawableRes
import app.resources.LayoutRes
import app.resources.ResourceIds
import app.util.AppUtils
import app.util.rx.SimpleObserver
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.gui.section.FollowerCountFormatter
import flipboard.model.FeedItem
import flipboard.model.Metric
import flipboard.model.SectionCoverItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import flipboard.util.TextFormatting
import flipboard.util.bindTo

class MagazineHeaderViewHolder(
        parent: ViewGroup,
        private val actionHandler: ActionHandler
) : SectionItemHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.feed_header_magazine, parent, false)) {
    
    private val imageContainer: View
    private val image: FLMediaView
    private val titleView: TextView
    private val authorView: TextView
    private val subtitleView: TextView
    private val metricBar: MetricBar
    /**
     * Set in bind. The event filter and mapping in the attach listener read it, so they rely on
     * bind having run before events arrive.
     */
    private lateinit var coverItem: SectionCoverItem<FeedItem>
    
    init {
        imageContainer = itemView.findViewById(ResourceIds.feed_header_magazine_image_container)
        image = itemView.findViewById(ResourceIds.feed_header_magazine_image)
        titleView = itemView.findViewById(ResourceIds.feed_header_magazine_title)
        authorView = itemView.findViewById(ResourceIds.feed_header_magazine_author)
        subtitleView = itemView.findViewById(ResourceIds.feed_header_magazine_subtitle)
        metricBar = itemView.findViewById(ResourceIds.feed_header_magazine_metric_bar)
        
        metricBar.unselectedTextColor = AppUtils.getColor(itemView.context, AttrRes.textQuaternaryOld)
        authorView.setOnClickListener {
            // Tapping the byline reports a magazine cover click to the action handler.
            actionHandler.onMagazineCoverClicked()
        }
        
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // A new subscription is made on each attach. Only contributor-load events for the
                // bound section's id pass, consecutive equal events are dropped, and each
                // remaining event becomes the contributor list used for the byline.
                val m = Section.sectionEventsBus.events()
                        .filter { sectionEvent -> sectionEvent is Section.SectionChange.ContributorsLoaded && sectionEvent.section.remoteId == coverItem.sectionId }
                        .distinctUntilChanged()
                        .map { FollowerCountFormatter.getContributors(it.section, coverItem.legacyItem as FeedItem) }
                AppUtils.observeOnMain(m)
                        .doOnNext { contributors ->
                            AppUtils.setTextOrHide(authorView, TextFormatting.formatCoverByline(contributors, itemView.context))
                        }
                        .bindTo(itemView)
                        .subscribe(SimpleObserver())
            }
    
            override fun onViewDetachedFromWindow(view: View) { }
        })
    }

    override fun bind(
            packageItem: PackageItem,
            section: Section
    ) {
        packageItem as MagazineHeaderItem
        coverItem = packageItem.coverItem
        
        val context = itemView.context
        
        // The image area is shown only when the item allows an image and has one; otherwise the
        // whole container is collapsed.
        if (!packageItem.isImageHidden && packageItem.image != null) {
            imageContainer.visibility = View.VISIBLE
            AppUtils.observeOnMain(
                    ImageLoader
                            .with(context)
                            .load(packageItem.image)
                            .into(image)
                            .bindTo(itemView))
                    .doOnError {
                        // A failed load leaves a light gray placeholder in place of the image.
                        image.setImageResource(DrawableRes.light_gray_box)
                    }
                    .subscribe(SimpleObserver())
        } else {
            imageContainer.visibility = View.GONE
        }
        
        titleView.text = packageItem.title
        AppUtils.setTextOrHide(subtitleView, packageItem.description)
        // The first byline is built from the section passed to bind. The attach listener may
        // replace it later, when contributors finish loading.
        val contributors = FollowerCountFormatter.getContributors(section, coverItem.legacyItem as FeedItem)
        AppUtils.setTextOrHide(authorView, TextFormatting.formatCoverByline(contributors, itemView.context))
        
        val legacyItem = coverItem.legacyItem as FeedItem
        val profileMetrics = legacyItem.commentary.profileMetrics
        // Cached metrics are used only if they exist and the item does not need its activity
        // refetched as of now. If a fetch is needed but the item has no activity id, no fetch
        // happens and the metric bar is left unchanged.
        if (profileMetrics != null && !legacyItem.shouldFetchActivity(System.currentTimeMillis())) {
            showProfileMetrics(profileMetrics)
        } else {
            val itemId = legacyItem.itemActivityId
            if (itemId != null) {
                FlipboardManager.instance.fetchCommentary(listOf(itemId)) { result ->
                    result.items?.firstOrNull()?.profileMetrics?.let {
                        // The metric bar update from the fetch callback is posted to the main
                        // thread.
                        FlipboardManager.instance.postOnMainThread {
                            showProfileMetrics(it)
                        }
                    }
                }
            }
        }
    }

    private fun showProfileMetrics(profileMetrics: List<Metric>) {
        // Shows at most four metrics. With six, subList(0, 4) keeps the first four; with two, both
        // are shown. The callback passed returns false for every metric.
        metricBar.addMetrics(profileMetrics.subList(0, minOf(4, profileMetrics.size))) { false }
    }
}
