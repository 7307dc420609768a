/*
 * Shows one group FeedItem as a horizontally paged carousel of its sub-items, optionally with a
 * companion ad page, over a panning background image. bind flattens the sub-items into
 * CarouselItem entries, with one entry per page of a multi-page sub-item. It then hands the list
 * to carouselView, which calls back createItemView to build each page. While the user swipes,
 * onPageScrolled moves the background with an elastic offset outside the multi-page range, and
 * onPageSelected toggles page activity and logs swipe and ad-impression events. setActive starts
 * and stops view timing, ad-seen counting and the verification session. setListeners and
 * setViewFlags must run before pages are created, because createItemView reads those lateinit
 * fields.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.ViewPager
import app.resources.LayoutRes
import app.resources.ResourceIds
import app.resources.StringResources
import app.util.AppUtils
import app.util.MathUtil
import app.util.view.ActiveStateListener
import app.vast.VerificationSession
import flipboard.app.flip.FlipEvents
import flipboard.gui.CarouselView
import flipboard.gui.FLTextIntf
import flipboard.gui.PanningImageView
import flipboard.gui.ViewBindings
import flipboard.gui.section.CarouselPage
import flipboard.gui.section.SectionPagerAdapter
import flipboard.gui.section.SectionTracker
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager2
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityUtils
import flipboard.util.SocialActions
import java.util.concurrent.atomic.AtomicInteger

class StoryboardView(context: Context) : FrameLayout(context), ItemContainer, ActiveStateListener, CarouselView.Adapter<StoryboardView.CarouselItem>, ViewPager.OnPageChangeListener {
    var feedItem: FeedItem? = null
    private lateinit var carouselItems: List<CarouselItem>
    private lateinit var storyBoardClickListener: View.OnClickListener
    private lateinit var onHorizontalPageChange: () -> Unit
    private lateinit var section: Section
    private lateinit var storyBoardViewFlags: SectionPagerAdapter.ItemViewFlags
    /**
     * Base page number given to each CarouselItem; it is only read in this class, so with 0 a
     * three-page sub-item gets page indices 0, 1, 2.
     */
    private var pageCounter: Int = 0
    /**
     * Pixel offset reported by the previous onPageScrolled call, kept so that the next call can
     * compute how far the drag moved.
     */
    private var lastScrollPosition: Int = 0
    var sectionViewUsageTracker: SectionTracker? = null
    private var adEventSubscription: io.reactivex.disposables.Disposable? = null
    private var verificationSession: VerificationSession? = null
    /**
     * Start of the current active period from elapsedRealtime; -1 means no period is being timed.
     */
    private var viewStartTime = -1L

    // Indices of the first and last pages of multi-page items; the scroll fraction is computed outside of this range.
    private var firstPageIndex = -1
    /**
     * Both stay -1 when no sub-item is multi-page; with several multi-page sub-items they end up
     * describing only the last one built.
     */
    private var lastPageIndex = -1

    /**
     * -1 until the first onPageSelected, which keeps setActive and onPageSelected from looking up
     * a page before one is known.
     */
    private var currentPage = -1

    private val carouselView: CarouselView by ViewBindings.bindView(this, ResourceIds.carousel_view)
    private val panningBackgroundImageView: PanningImageView by ViewBindings.bindView(this, ResourceIds.panning_background_image)

    /**
     * Number of seen-ad emissions matching this item's flint ad during one active period; reset on
     * each activation.
     */
    private val impressionCounter = AtomicInteger()
    /**
     * Distinct items whose display metrics were logged while active; its size goes to logAdTiming
     * and it is cleared on deactivation.
     */
    private val seenItems: MutableList<FeedItem> = mutableListOf()

    init {
        LayoutInflater.from(context).inflate(LayoutRes.item_storyboard, this)
    }

    override fun getItem(): FeedItem? = feedItem

    override fun getView(): StoryboardView = this

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Any flip that starts stops the background pan; the subscription is tied to this view
        // through ActivityUtils.bindTo.
        val stopPanning = AppUtils.observeOnMain(FlipEvents.events().filter { it is FlipEvents.Started }).doOnNext { panningBackgroundImageView.stopPanning() }
        ActivityUtils.bindTo(stopPanning, this).subscribe()

        // Any event on the user's feedback bus turns carousel paging back on.
        ActivityUtils.bindTo(FlipboardManager.instance.user.feedbackBus.events(), this).subscribe { carouselView.setPagingEnabled(true) }
    }

    /**
     * delta is the pixel distance the drag moved since the last callback. Example: with pages 1..3
     * multi-page, position 0 and offset 0.5 give fraction 0.5, so the background shifts half the
     * width right. Inside the range the fraction is 0: a settled page restarts panning, while a
     * drag in progress pans the background by delta to follow the finger.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        val delta = positionOffsetPixels - lastScrollPosition
        val fraction = computeScrollFraction(position + positionOffset)

        panningBackgroundImageView.stopPanning()
        panningBackgroundImageView.translationX = (measuredWidth * fraction)
        if (fraction == 0f) {
            if (positionOffsetPixels == 0) {
                panningBackgroundImageView.startPanning()
            } else {
                panningBackgroundImageView.stopPanning()
                panningBackgroundImageView.panBy(delta)
            }
        }

        lastScrollPosition = positionOffsetPixels
    }

    override fun onPageScrollStateChanged(state: Int) {}

    /**
     * Does nothing but record the page on the first selection. After that, moving to a different
     * FeedItem counts as a real page change, while moving between pages of the same multi-page
     * sub-item only toggles FeedItemView activity.
     */
    override fun onPageSelected(page: Int) {
        if (carouselView.getViewCount() > 0 && currentPage >= 0) {
            val leavingView = carouselView.getViewAt(currentPage)
            val newView = carouselView.getViewAt(page)

            // Notify views of page active change
            if (page != currentPage && carouselItems[currentPage].item !== carouselItems[page].item) {
                if (newView is CarouselPage)
                    (newView as CarouselPage).setCarouselPageActive(true)
                if (leavingView is CarouselPage)
                    (leavingView as CarouselPage).setCarouselPageActive(false)
                trackPageView(page)

                val usage = UsageEvent.create(UsageEvent.EventAction.swipe, UsageEvent.EventCategory.general)
                usage.set(UsageEvent.CommonEventData.section_id, section.remoteId)
                val sourceValue = feedItem?.findAdditionalUsage()?.get("franchise_source")
                usage.set(UsageEvent.CommonEventData.nav_from, sourceValue)
                usage.set(UsageEvent.CommonEventData.number_items, carouselItems.size)
                usage.set(UsageEvent.CommonEventData.page_num, page)
                usage.submit()

                onHorizontalPageChange()
            } else if (page != currentPage) {
                if (leavingView is FeedItemView)
                    (leavingView as FeedItemView).setCarouselPageActive(false)
                if (newView is FeedItemView)
                    (newView as FeedItemView).setCarouselPageActive(true)
            }
            // Runs on every selection after the first, including reselecting the same page.
            trackAdImpression(page)
        }

        currentPage = page
    }

    fun setViewFlags(itemViewFlags: SectionPagerAdapter.ItemViewFlags) {
        storyBoardViewFlags = itemViewFlags
    }

    /**
     * Logs only pages whose pageIndex equals pageCounter, so for a three-page sub-item only its
     * first page counts. Ad entries have no item and are skipped, and an album logs metrics for
     * each child.
     */
    private fun trackPageView(index: Int) {
        val pageIndex = carouselItems[index].pageIndex
        val card = carouselItems[index].item
        if (card != null && pageIndex == pageCounter) {
            sectionViewUsageTracker?.logFeedItemViewed(section, card, "story_board")
            if (card.isAlbum) {
                card.items?.forEach { trackItemMetrics(it) }
            } else {
                trackItemMetrics(card)
            }
        }
    }

    private fun trackAdImpression(index: Int) {
        val ad = carouselItems[index].ad
        // Logs only when the ad has an impression value that is not yet marked as logged.
        if (ad != null && ad.impressionValue != null && !ad.impressionLogged) {
            AdManager2.logImpression(ad.impressionValue, AdManager2.AdEvent.IMPRESSION, ad.impression_tracking_urls, false, ad, null)
        }
    }

    /**
     * The adapter and page listener are set before setItems so the carousel can build pages.
     * buildCarouselItems may replace item.items with a filtered list.
     */
    override fun bind(section: Section, item: FeedItem) {
        feedItem = item
        this.section = section
        carouselView.setViewAdapter(this)
        carouselView.setOnPageChangeListener(this)
        carouselItems = buildCarouselItems(item)
        carouselView.setItems(carouselItems)

        // The chain is nullable, so a missing customizer counts as hint enabled.
        val arrowHintDisabled = item.items?.firstOrNull()?.customizer?.customizations?.storyboardArrowHintDisabled == true
        if (carouselItems.size > 1 && !arrowHintDisabled) {
            carouselView.showArrowHint()
        }
        carouselView.bind(section, item)


        // A flint ad also changes how buildCarouselItems treats hidden sub-items.
        val flintAd = item.flintAd
        if (flintAd != null) {
            carouselView.showFlintAdHint()
        }
        updateVerificationScripts()
    }

    /**
     * Only items with display metrics are logged; the log call repeats on every visit, but
     * seenItems keeps each item once, compared with equals.
     */
    private fun trackItemMetrics(item: FeedItem) {
        item.metricValues?.display?.let {
            AdManager2.logAdMetric(it, null, false, false)
            if (!seenItems.contains(item)) {
                seenItems.add(item)
            }
        }
    }

    /**
     * Builds a new session from the flint ad's vendor scripts on each call; called after bind and
     * after every deactivation.
     */
    fun updateVerificationScripts() {
        val vendorScripts = feedItem?.flintAd?.vendor_verification_scripts
        if (vendorScripts != null) {
            verificationSession = VerificationSession.create(this, context, vendorScripts)
        }
    }

    /**
     * Picks one of four views: a flagged placeholder for hidden items, a FeedItemView for
     * multi-page or overlay-customized image items, a factory-built item view for everything else,
     * or an ad view when the entry holds no item.
     */
    override fun createItemView(storyBoardCarouselItem: CarouselItem, position: Int, view: View?, parent: ViewGroup): View {
        val item = storyBoardCarouselItem.item
        val pageIndex = storyBoardCarouselItem.pageIndex
        val ad = storyBoardCarouselItem.ad

        if (item != null) {
            if (FlipboardManager.instance.user.shouldHideItem(item, false)) {
                val flaggedItemViewHolder = FlaggedViewHolder(context, this, LayoutRes.flagged_item)
                (flaggedItemViewHolder.view.findViewById<View>(ResourceIds.removed_text) as FLTextIntf).setText(resources.getString(StringResources.story_hidden_label_title))
                // Even the placeholder uses the storyboard click listener, so setListeners must
                // have run already.
                flaggedItemViewHolder.view.setOnClickListener(storyBoardClickListener)

                return flaggedItemViewHolder.view
            } else {
                if (item.isMultiPage) {
                    // Only the first page of a multi-page item sets the shared background image.
                    if (pageIndex == 0) {
                        // Use the item's image as the panning background for the first page.
                        panningBackgroundImageView.setImage(item.image)
                    }
                    val feedItemView = FeedItemView(context)
                    // The page fills the parent below the header, e.g. a parent of 1200 px with a
                    // 200 px header leaves 1000 px.
                    feedItemView.setLayoutMetrics(carouselView.headerHeight, parent.measuredHeight - carouselView.headerHeight)
                    feedItemView.index = pageIndex
                    feedItemView.bind(section, item)

                    return feedItemView

                } else if (item.isImage && (AppUtils.isNotEmpty(item.overlayCustomizations))) {
                    val feedItemView = FeedItemView(context)
                    feedItemView.setLayoutMetrics(carouselView.headerHeight, parent.measuredHeight - carouselView.headerHeight)
                    feedItemView.index = pageIndex
                    feedItemView.bind(section, item)

                    return feedItemView
                } else {
                    if (item.isVideo) {
                        // This changes the shared flags object, and nothing here sets it back, so
                        // later items built with it also allow autoplay.
                        storyBoardViewFlags.setAllowAutoPlay(true)
                    }
                    val storyBoardView = SectionPagerAdapter.ItemFactory.create(LayoutInflater.from(context), parent, section, null, item, false, storyBoardViewFlags, true, false, storyBoardClickListener, null, false, sectionViewUsageTracker)
                    storyBoardView.bind(section, item)
                    storyBoardView.view.setOnClickListener(storyBoardClickListener)
                    storyBoardView.setItemClickListener(0) {
                        // The author section link is preferred and the topic link used if it is
                        // missing; only its title is passed on.
                        val sectionLink = item.authorSectionLink ?: item.topicSectionLink
                        SocialActions.flipOrOpenItem(ActivityUtils.getActivity(this@StoryboardView), storyBoardView.view, section, item, "layout", sectionLink?.title, null)
                    }
                    storyBoardView.setHeaderHeight(carouselView.headerHeight)

                    if (item.isVideo) {
                        storyBoardView.view.setBackgroundColor(Color.BLACK)
                    }
                    return storyBoardView.view
                }
            }
        } else {
            // A null item means the entry came from the Ad constructor; the asset is chosen for
            // this view's current width and height.
            val adItemView = View.inflate(context, LayoutRes.item_ad, null) as AdItemView
            val asset = ad?.getBestAssetToDisplay(width, height, false)
            adItemView.bindAd(section, AdManager2.AdHolder(ad, asset))
            adItemView.bind(section, ad?.item)
            return adItemView
        }
    }

    fun setListeners(onClickListener: View.OnClickListener, onHorizontalPageChange: () -> Unit) {
        storyBoardClickListener = onClickListener
        this.onHorizontalPageChange = onHorizontalPageChange
    }

    /**
     * Calculates scroll fraction for either the first or last page in the item view, according to the given position.
     *
     * @param position both integer and float part are taken into consideration.
     * @return A float between [-1, 1], which can be easily used with [View.setTranslationX] to create a sort of
     * elastic effect on the first and last pages.
     */
    private fun computeScrollFraction(position: Float): Float {
        // Example with first 2 and last 4: position 1.25 gives 0.75, position 0 clamps to 1,
        // position 4.5 gives -0.5, and positions 2 through 4 give 0. With no multi-page item both
        // bounds are -1, so position 0 already yields -1.
        var scrollFraction = 0f
        if (position < firstPageIndex) {
            scrollFraction = MathUtil.clamp(firstPageIndex - position, 0f, 1f)
        } else if (position > lastPageIndex) {
            scrollFraction = MathUtil.clamp(lastPageIndex - position, -1f, 0f)
        }
        return scrollFraction
    }

    /**
     * Example: sub-items A, B with a span of 3, and C give A(0), B(0), B(1), B(2), C(0), with
     * firstPageIndex 1 and lastPageIndex 3.
     */
    private fun buildCarouselItems(item: FeedItem): List<CarouselItem> {

        val result = mutableListOf<CarouselItem>()
        if (item.flintAd == null) {
            val items = item.items?.filter { !FlipboardManager.instance.user.shouldHideItem(it, false) } ?: emptyList()
            // Without a flint ad, hidden sub-items are dropped. If all are hidden, the last
            // original sub-item is kept and later renders as a flagged placeholder; if there were
            // none, a "status" item is used, so the list is never empty.
            item.items = if (items.isNotEmpty()) items else listOf(item.items?.lastOrNull() ?: FeedItem("status"))
        }
        item.items?.forEach { subItem ->
            subItem.parentGroup = feedItem
            // Each page of a multi-page sub-item becomes its own entry with a rising pageIndex.
            if (subItem.getMultiPageSpan() > 0) {
                var i = pageCounter
                var k = subItem.getMultiPageSpan()
                while (k > 0) {
                    if (i == pageCounter) {
                        firstPageIndex = result.size
                    }
                    lastPageIndex = result.size
                    result.add(CarouselItem(subItem, i))
                    i++
                    k--
                }
            } else {
                result.add(CarouselItem(subItem, pageCounter))
            }
        }

        item.flintAd?.let { ad ->
            ad.companion_ads?.let { companionAd ->
                if ((companionAd.index >= 0 || companionAd.index == -3) && companionAd.companion_ad != null) {
                    val targetIndex =
                            if (companionAd.index >= 0)
                                // In the example above, index 2 (C) returns 4, so the ad lands
                                // between B's last page and C.
                                countItemsBefore(companionAd.index, result)
                            else result.size
                    result.add(targetIndex, CarouselItem(companionAd.companion_ad, pageCounter))
                }
            }
        }
        return result
    }


    /**
     * Counts the leading entries before the first one whose item equals the sub-item at index; if
     * none matches, it returns the list size, which places the ad at the end.
     */
    private fun countItemsBefore(index: Int, list: List<CarouselItem>): Int {
        val companionItem = feedItem?.items?.get(index)
        val result = mutableListOf<CarouselItem>()
        for (carouselItem in list) {
            if (carouselItem.item == companionItem) break
            result.add(carouselItem)
        }
        return result.size
    }

    /**
     * Activation starts timing, logs the current page, resumes panning and page activity, and
     * counts seen flint ads. Deactivation logs timing, undoes all of this and clears seenItems.
     * Both need a page to have been selected. The verification session is handled whatever the
     * page state.
     */
    override fun setActive(active: Boolean): Boolean {
        if (currentPage >= 0) {
            val viewAt = carouselView.getViewAt(currentPage)
            if (active) {
                viewStartTime = SystemClock.elapsedRealtime()
                trackPageView(currentPage)
                if (viewAt is FeedItemView) {
                    panningBackgroundImageView.startPanning()
                }
                if (viewAt is CarouselPage) {
                    viewAt.setCarouselPageActive(true)
                }
                impressionCounter.set(0)
                adEventSubscription = AdManager2.getSeenAds().doOnNext {
                    if (it === feedItem?.flintAd) {
                        impressionCounter.incrementAndGet()
                    }
                }.subscribe()
            } else {
                if (feedItem != null) {
                    val viewedUrls = feedItem?.metricValues?.viewed
                    if (viewedUrls != null && viewStartTime > 0) {
                        val impressions = impressionCounter.get()
                        // Example: activated at 10000 ms and deactivated at 14500 ms reports 4500
                        // ms; an impression count of 0 is sent as null.
                        AdManager2.logAdTiming(feedItem?.metricValues?.viewed, (SystemClock.elapsedRealtime() - viewStartTime), seenItems.size, if (impressions != 0) impressions else null, false)
                    }
                    viewStartTime = -1L
                    if (viewAt is FeedItemView) {
                        panningBackgroundImageView.stopPanning()
                    }
                    if (viewAt is CarouselPage) {
                        viewAt.setCarouselPageActive(false)
                    }
                    adEventSubscription?.dispose()
                    adEventSubscription = null
                    seenItems.clear()
                }
            }
        }

        if (active) {
            verificationSession?.let {
                it.start()
                it.resume()
            }
        } else {
            verificationSession?.let {
                it.pause()
            }

            // A new session is built after each pause, ready for the next activation.
            updateVerificationScripts()
        }
        // Returns the requested state unchanged.
        return active
    }

    val isPlaybackActive: Boolean
        get() = false

    override fun setItemClickListener(itemIndex: Int, clickListener: View.OnClickListener) {}

    override fun getItemViewType(item: CarouselItem, index: Int) = 0

    override fun setHeaderHeight(headerHeight: Int): Boolean {
        return false
    }

    /**
     * Each of the two constructors sets exactly one of item and ad, leaving the other null;
     * pageIndex is the page number within its sub-item.
     */
    class CarouselItem {
        val item: FeedItem?
        val ad: Ad?
        val pageIndex: Int

        constructor(item: FeedItem, pageIndex: Int) {
            this.item = item
            this.ad = null
            this.pageIndex = pageIndex
        }

        constructor(ad: Ad, pageIndex: Int) {
            this.item = null
            this.ad = ad
            this.pageIndex = pageIndex
        }
    }
}
