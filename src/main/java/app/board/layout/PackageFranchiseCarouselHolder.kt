/*
 * Shows a titled horizontal carousel of section-link tiles inside a section feed and keeps each
 * tile's follower metric current. The outer holder's bind stores the host section and the item
 * list, then notifies the nested adapter. That adapter creates one CarouselItemHolder per tile and
 * hands it the item at its position. Each tile holder fills its image, type label, title, byline
 * and metric, then shows either a follow button or a view button depending on the item's feedType.
 * Tiles register for commentary changes only while attached to a window, and clicks go to the
 * shared actionHandler.
 */
package app.board.layout

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.resources.DimenRes
import app.resources.LayoutRes
import app.resources.ResourceIds
import app.resources.StringResources
import app.util.AppUtils
import app.util.StringFormatter
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.section.FollowerCountFormatter
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import flipboard.util.TextFormatting
import java.util.Locale

/**
 * bind expects packageItem to be both a FranchiseCarouselItem and an AdCarouselContent; each cast
 * throws ClassCastException otherwise.
 */
class PackageFranchiseCarouselHolder(parent: ViewGroup, private val actionHandler: SectionFeedController.SectionActionListener) :
    SectionItemHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.package_franchise_carousel_gateway, parent, false)) {
    private lateinit var section: Section
    /**
     * Resolved once, on first use by the item decoration, and reused for every later offset.
     */
    private val spacingLazy = lazy { itemView.context.resources.getDimensionPixelSize(DimenRes.spacing_12) }
    private val spacing: Int get() = spacingLazy.value
    private val adapter = CarouselAdapter()
    private val titleView = itemView.findViewById<TextView>(ResourceIds.package_franchise_carousel_title)
    private val descriptionView = itemView.findViewById<TextView>(ResourceIds.package_franchise_carousel_description)
    private val itemListView = itemView.findViewById<RecyclerView>(ResourceIds.package_franchise_carousel_item_list)
    /**
     * Written only by bind; the adapter's getItemCount and each tile's updateTileSize read it, so
     * bind must run before the list lays out tiles.
     */
    private lateinit var sectionLinkItems: List<ValidItem<FeedItem>>

    init {
        itemListView.apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = this@PackageFranchiseCarouselHolder.adapter
            addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    // Every tile but the first gets a left gap, so spacing falls only between
                    // tiles: with three tiles, positions 1 and 2 each get spacing on their left
                    // and position 0 sits flush.
                    if (parent.getChildAdapterPosition(view) != 0) {
                        outRect.left = spacing
                    }
                }
            })
        }
    }
    override fun bind(packageItem: PackageItem, section: Section) {
        // Kept for the follow button, which is given this host section's remoteId as its feed id.
        this.section = section
        AppUtils.setTextOrHide(titleView, (packageItem as FranchiseCarouselItem).title)
        AppUtils.setTextOrHide(descriptionView, packageItem.text)
        sectionLinkItems = (packageItem as AdCarouselContent).items
        // A full refresh is used because each tile's width and aspect ratio depend on the whole
        // list, not only on the tile's own item.
        adapter.notifyDataSetChanged()
    }

    inner class CarouselItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private lateinit var feedItem: ValidItem<FeedItem>
        private val mediaView = itemView.findViewById<FLMediaView>(ResourceIds.package_franchise_carousel_item_tile_image)
        private val typeIndicator = itemView.findViewById<ImageView>(ResourceIds.package_franchise_carousel_item_type_indicator_image)
        private val typeLabel = itemView.findViewById<TextView>(ResourceIds.package_franchise_carousel_item_type)
        private val countLabel = itemView.findViewById<TextView>(ResourceIds.package_franchise_carousel_item_storyboard_item_count)
        private val titleLabel = itemView.findViewById<TextView>(ResourceIds.package_franchise_carousel_item_title)
        private val avatarView = itemView.findViewById<FLMediaView>(ResourceIds.package_franchise_carousel_item_author_avatar)
        private val bylineLabel = itemView.findViewById<TextView>(ResourceIds.package_franchise_carousel_item_author_byline)
        private val metricLabel = itemView.findViewById<TextView>(ResourceIds.package_franchise_carousel_item_metric_text)
        private val followButton = itemView.findViewById<FollowButton>(ResourceIds.package_franchise_carousel_item_follow_button)
        private val viewButton = itemView.findViewById<TextView>(ResourceIds.package_franchise_carousel_item_view_button)
        /**
         * Re-runs only the follower metric when the item's commentary changes; tiles that are
         * bundles or have no feedType ignore it because bindFollowerMetric returns early for them.
         */
        val commentaryObserver = object : FeedItem.CommentaryChangedObserver {
            override fun onCommentaryChanged(item: FeedItem) {
                bindFollowerMetric(item.commentary)
            }
        }

        init {
            // The commentary observer is added on attach and removed on detach, so only tiles
            // currently in a window are registered; both callbacks read feedItem, so bindItem must
            // have set it before the view attaches.
            itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View?) {
                    feedItem.legacyItem.addObserver(commentaryObserver)
                }

                override fun onViewDetachedFromWindow(view: View?) {
                    feedItem.legacyItem.removeObserver(commentaryObserver)
                }
            })
        }

        private fun updateTileSize() {
            val layoutParams = itemView.layoutParams
            // Every tile in one carousel gets the same shape: if any item is a profile or topic,
            // all tiles are square. For example, a magazine plus a topic gives both tiles the
            // square width and a 1:1 image, while a list of only magazines and bundles gives the
            // rect width and 4:5.
            if (sectionLinkItems.any { it is SectionLinkItem<*> && (it.feedType == "profile" || it.feedType == "topic") }) {
                layoutParams.width = itemView.context.resources.getDimensionPixelSize(DimenRes.package_group_carousel_list_item_square_width)
                (mediaView.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "1:1"
            } else {
                layoutParams.width = itemView.context.resources.getDimensionPixelSize(DimenRes.package_group_carousel_list_item_rect_width)
                (mediaView.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "4:5"
            }
        }

        fun bindItem(item: ValidItem<FeedItem>) {
            if (item is SectionLinkItem<*>) {
                this.feedItem = item
                ImageLoader.with(itemView.context).load(item.image).into(mediaView)
                mediaView.setOnClickListener {
                    // Reads feedItem when clicked, not when bound, so a recycled holder reports
                    // the item it shows now.
                    actionHandler.onItemClicked(this.feedItem, itemView)
                }

                // Square tiles if any item in the carousel is a profile or topic
                updateTileSize()

                // Bundles show their article count as the metric
                if (item.feedType == "bundle") {
                    // The section's itemCount drives the text: a count of 12 gives "12 " followed
                    // by the lowercased articles string, and a missing section or count passes
                    // null to setTextOrHide.
                    val artifactCount = item.legacyItem.section?.itemCount
                    val articleCountText = artifactCount?.run {
                        StringFormatter.format("%s %s", artifactCount, itemView.context.getString(StringResources.articles).lowercase(Locale.getDefault()))
                    }
                    AppUtils.setTextOrHide(metricLabel, articleCountText)
                } else {
                    AppUtils.setTextOrHide(metricLabel, null)
                }

                // Don't show item count
                countLabel.visibility = View.GONE

                // When feedType is null, this binding touches neither the type label nor the
                // indicator.
                item.feedType?.let { feedType ->
                    AppUtils.setTextOrHide(typeLabel, when (feedType) {
                        "bundle" -> itemView.context.getText(StringResources.profile_metric_packages_singular)
                        "profile" -> itemView.context.getText(StringResources.section_gateway_type_profile)
                        "magazine" -> itemView.context.getText(StringResources.section_gateway_type_magazine)
                        "topic" -> itemView.context.getText(StringResources.section_gateway_type_topic)
                        else -> null
                    })
                    // The indicator image is shown for bundles only.
                    typeIndicator.visibility = if (feedType == "bundle") View.VISIBLE else View.GONE
                }

                AppUtils.setTextOrHide(titleLabel, if (item.feedType == "topic") TextFormatting.formatTopicTitle(item.title) else item.title)

                // Metric and byline stuff
                bindFollowerMetric(item.legacyItem.commentary)

                // apply returns its non-null receiver, so the run branch executes only when
                // authorImage is null.
                item.authorImage?.apply {
                    avatarView.visibility = View.VISIBLE
                    ImageLoader.with(itemView.context).circle().load(this).into(avatarView)
                } ?: run {
                    avatarView.visibility = View.GONE
                }

                val description = item.legacyItem.description
                // Null when there is no author name, so a non-profile tile without an author
                // passes a null byline.
                val byline = item.authorDisplayName?.let {
                    StringFormatter.format(itemView.context.getString(StringResources.toc_magazine_byline), it)
                }

                // Profiles show their description in place of the byline
                AppUtils.setTextOrHide(bylineLabel, if (item.feedType == "profile") description else byline)

                // Non-bundle tiles never show the view button; they offer following instead, and
                // only when a section can be resolved.
                if (item.feedType != "bundle") {
                    viewButton.visibility = View.GONE

                    // getOrCreateSection is called only when the item has a section and that
                    // section has a remoteid; if either is null, feedSection stays null and the
                    // follow button is hidden.
                    val feedSection = item.legacyItem.section?.run {
                        remoteid?.let { remoteId ->
                            FlipboardManager.instance.user.getOrCreateSection(
                                remoteId,
                                item.legacyItem.type,
                                item.legacyItem.title,
                                item.service,
                                item.legacyItem.imageUrl,
                                false
                            )
                        }
                    }

                    // If there's a section to follow, show the follow button
                    if (feedSection != null) {
                        followButton.visibility = View.VISIBLE
                        followButton.from = "ngl_carousel"
                        // The feed id comes from the host section, while setSection gets the
                        // tile's own section.
                        followButton.setFeedId(section.remoteId)
                        followButton.setSection(feedSection)
                        followButton.setFollowingGravity(true)
                    } else {
                        followButton.visibility = View.GONE
                    }
                } else {
                    followButton.visibility = View.GONE
                    // Bundles replace following with a view button that sends the item's
                    // sectionLink to actionHandler.
                    viewButton.visibility = View.VISIBLE
                    viewButton.setOnClickListener {
                        actionHandler.onLinkClicked(item.sectionLink)
                    }
                }
            }
        }

        private fun bindFollowerMetric(item: CommentaryResult.Item) {
            // The cast relies on feedItem being assigned only in the SectionLinkItem branch of
            // bindItem; tiles with no feedType or a bundle type keep whatever metric bindItem set.
            if((feedItem as SectionLinkItem<*>).feedType.let { it == null || it == "bundle" }) {
                return
            }

            // With no profileMetrics the label is left as it was; with metrics but no entry of
            // type "follower", null is passed; otherwise the first follower entry is formatted.
            item.profileMetrics?.let {
                val followerMetric = it.firstOrNull { metric -> metric.type == "follower" }
                AppUtils.setTextOrHide(metricLabel, followerMetric?.run { FollowerCountFormatter.format(itemView.context, this) })
            }
        }
    }

    inner class CarouselAdapter : RecyclerView.Adapter<CarouselItemHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarouselItemHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(LayoutRes.package_franchise_carousel_gateway_item_view, parent, false)
            // Each inflated tile view gets a new inner holder, which reads the outer holder's
            // sectionLinkItems and actionHandler.
            return CarouselItemHolder(view)
        }

        /**
         * Equals the size of the list set by the most recent bind.
         */
        override fun getItemCount(): Int = sectionLinkItems.size
        override fun onBindViewHolder(holder: CarouselItemHolder, position: Int) {
            holder.bindItem(sectionLinkItems[position])
        }
    }
}
