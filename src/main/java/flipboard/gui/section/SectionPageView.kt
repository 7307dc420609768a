/*
 * Lays out one flip page of a section: the group's template supplies fractional areas, and each
 * item view holder is measured and placed in the area at the same index, below an optional header
 * and above the scrubber's strip. Holders arrive through addItemViewHolder until the template
 * count is reached. refreshItems then binds items and applies padding, and bindHeader builds the
 * header content and toolbar from page-type flags that showCoverPage, showOwnerPage or
 * showLinkPage set beforehand. While attached, the view listens to user and section event buses to
 * swap items for flagged placeholders, restore them, and refresh the header title, follow button
 * and report menu item. Visibility and page-leave callbacks drive usage reporting, ad metric and
 * timing logs, ad impression counting and an open-measurement verification session.
 */
package flipboard.gui.section

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar.OnMenuItemClickListener
import androidx.collection.ArrayMap
import app.R
import app.json.JsonParser
import app.util.ColorFilters
import app.toolbox.ToolbarSource
import app.util.getColorCompat
import app.util.observeOnMain
import app.util.subscribeOnIo
import app.toolbox.view.ReusableView
import app.vast.VerificationSession
import flipboard.activities.SettingsDensityActivity
import flipboard.app.flipping.FlipPage
import flipboard.flip.FlipView
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextIntf
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.item.FlaggedViewHolder
import flipboard.gui.section.item.PageboxItemView
import flipboard.gui.section.item.PostItemPhone
import flipboard.gui.section.item.SectionItemView
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.ValidSectionLink
import flipboard.service.AdManager2
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.CrashReporter
import flipboard.util.FlipLogger
import flipboard.util.ImageLoader
import flipboard.util.ShareUtil
import flipboard.util.VisibilityTracker
import flipboard.util.activity
import flipboard.util.bindTo
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min

/**
 * A page of a section that lays out its items and a header.
 */
open class SectionPageView(context: Context, val group: Group, val section: Section, private val navSection: Section?,
                           private val pageListener: PageListener?, private val navFrom: String) : ViewGroup(context), ReusableView, FlipPage, VisibilityTracker.VisibilityListener {
    /**
     * Filled only by setUserVisible(true) when tracking is enabled, with list items replaced by
     * the items they refer to. Being lateinit, it must be assigned before onPageLeave reads its
     * size.
     */
    private lateinit var itemsOnPage: ArrayList<FeedItem>
    val template: SectionPageTemplate
    val items: List<FeedItem>
    /**
     * The holder at index i is measured in template area i and shows items[i]. flagItem and
     * unhideBySource swap entries in place so these indices keep matching.
     */
    private val itemViewHolders = ArrayList<SectionItemView>()
    /**
     * Maps each removed original holder to the flagged placeholder standing in for it, so
     * unhideBySource can put the original back at the placeholder's position.
     */
    private val hiddenViewHolders = HashMap<SectionItemView, FlaggedViewHolder>()
    /**
     * Recomputed in every onMeasure and reused by onLayout, measureItems, isImageRightLayout and
     * drawScores to pick which set of template areas and coordinates to read.
     */
    private var landscape = false
    private var showFollowButton = false
    private var useSectionLinks = false
    private var showOwnerActions = false
    private var showSectionHeader = false
    private var imagePage = false
    private var videoPage = false
    private var audioPage = false
    private var sectionTilePage = false
    /**
     * Set by the cover, owner and link presets. In bindHeader it keeps fullBleed from selecting
     * the inverted style and blocks the gradient header background.
     */
    private var isFullHeader = false
        private set
    /**
     * Remembered so that a toolbar attached later by bindHeader also starts with its title view
     * gone.
     */
    private var titleHidden = false
    var scrubber: SectionScrubber? = null
    var fullBleed = false
    var fullMargin = false

    /**
     * Cleared once any explicit background is set; bindHeader applies the gradient header
     * background only while this is still true.
     */
    private var useDefaultBackground = true
    /**
     * When true, bindHeader treats dividers as hidden regardless of the full-bleed and preference
     * settings.
     */
    var alwaysHideSeperator = false
    /**
     * When true, bindHeader uses the inverted, light-on-dark header style.
     */
    private var hasHeaderBackground = false
    var headerView: SectionHeaderView? = null
    /**
     * Created by bindOpenMeasurement, started in bindAdTracking and finished in onPageLeave.
     */
    private var openMeasurement: VerificationSession? = null
    var layouts: FlipLogger = FlipLogger.getOrCreate("layouts")
    private val debugPaint: Paint? = null
    val mgr: FlipboardManager = FlipboardManager.instance
    private val visibilityTracker = VisibilityTracker(this)
    /**
     * Reset in bindAdTracking, incremented from the seen-ads stream and read in onPageLeave for
     * the timing log.
     */
    private val adImpressionCount = AtomicInteger(0)
    /**
     * Added as the first child in init, then measured and laid out over the whole page, header and
     * scrubber space included. It receives the template and holders once the page is full.
     */
    private var itemsContainer: PageDividerView

    /**
     * Visibility is always forwarded to the tracker, but reporting runs only when the page becomes
     * visible. Items of type list are replaced by their referredByItems, and are skipped when that
     * is null, so a list referring to three items contributes three entries. The flat list is
     * reported on the IO scheduler, and each entry's display metric value is logged. The visible
     * argument is returned unchanged.
     */
    override fun setUserVisible(visible: Boolean): Boolean {
        visibilityTracker.setUserVisible(visible)
        if (visible && isTrackingEnabled) {
            itemsOnPage = ArrayList(items.size)
            for (f in items) {
                if (f.isType("list")) {
                    val referredByItems = f.referredByItems
                    if (referredByItems != null) {
                        itemsOnPage.addAll(referredByItems)
                    }
                } else {
                    itemsOnPage.add(f)
                }
            }
            Observable.just<List<FeedItem>>(itemsOnPage).subscribeOnIo().subscribe { feedItems -> reportLayoutItems(feedItems) }
            val usedValues = ArrayList<String>()
            for (f in itemsOnPage) {
                // An item's own display value is preferred. When the item has no metric values or
                // no display value, the value of the item it refersTo is used instead, and items
                // with neither contribute nothing.
                var adMetricValue = f.metricValues
                var adMetricValues = f.metricValues?.display
                if (adMetricValue == null || adMetricValues == null) {
                    adMetricValue = f.refersTo?.metricValues
                    adMetricValues = adMetricValue?.display
                }
                if (adMetricValues != null) {
                    usedValues.add(adMetricValues)
                }
            }
            for (value in usedValues) {
                AdManager2.logAdMetric(value, null, false, false)
            }
        }
        // Pagebox usage is submitted on every visible call, whether or not tracking is enabled.
        if (visible && group.isPageboxUsed) {
            submitPageboxUsage()
        }
        return visible
    }

    /**
     * Logs how long the page was on screen, together with the page's item count and the
     * impressions counted since bindAdTracking. This happens only for non-ad pages whose franchise
     * ad has viewed URLs, and it needs itemsOnPage to have been set by setUserVisible(true). Ad
     * tracking is then torn down and the verification session is ended.
     */
    override fun onPageLeave(timeInfoScreenMs: Long) {
        if (group.pageType != Group.PageType.AD) {
            val ad = group.franchiseMeta?.item?.flintAd
            val metricsValues = ad?.metric_values
            val viewedURLs = metricsValues?.viewed
            if (viewedURLs != null) {
                AdManager2.logAdTiming(viewedURLs, timeInfoScreenMs,
                        itemsOnPage.size, adImpressionCount.get(), false)
            }
        }
        // Disposing stops counting impressions from the seen-ads stream once the page is left.
        if (adSubscription != null) {
            adSubscription!!.dispose()
        }
        adSubscription = null
        openMeasurement?.let {
            it.finishSession()
        }
        val dfpItem = group.franchiseMeta?.item?.flintAd?.item
        val nativeCustomTemplateAd = dfpItem?.getDfpNativeCustomTemplateAd()
        nativeCustomTemplateAd?.destroy()
        // A fresh session is created, so the next bindAdTracking starts and records into a new
        // session rather than the finished one.
        bindOpenMeasurement()
    }

    private var adSubscription: Disposable? = null

    /**
     * Both conditions are required. bindHeader and the MetaModified subscription use this value to
     * show or hide the report-user menu item.
     */
    private val reportUserVisibility: Boolean
        get() {
            return section.isReportable && section.reportTarget != null
        }

    /**
     * Does nothing when the group has no pagebox or the pagebox has no hints. The item count is
     * taken after ShareUtil.removeHiddenItems, so hidden items are not counted, and the count is
     * omitted entirely when the pagebox has no items.
     */
    private fun submitPageboxUsage() {
        val sidebarGroup = group.pagebox ?: return
        val hints = sidebarGroup.pageboxHints
        if (hints != null) {
            val event = UsageEvent.create(UsageEvent.EventAction.pagebox_display, UsageEvent.EventCategory.section).set(UsageEvent.CommonEventData.section_id, section.remoteId).set(UsageEvent.CommonEventData.display_style, hints.type).set(UsageEvent.CommonEventData.page_num, hints.pageIndex).set(UsageEvent.CommonEventData.type, sidebarGroup.usageType)
            val fromItems = sidebarGroup.items
            if (fromItems != null) {
                val tocItems = ShareUtil.removeHiddenItems(fromItems)
                event.set(UsageEvent.CommonEventData.number_items, tocItems.size)
            }
            event.submit()
        }
    }

    /**
     * Preset for a cover page. Like the owner and link presets it only sets flags and the
     * background, so it must run before bindHeader to affect which header is built.
     */
    fun showCoverPage() {
        hideTitle()
        isFullHeader = true
        showSectionHeader = true
        alwaysHideSeperator = true
        fullBleed = false
        setTrueBlackBackground(false)
    }

    /**
     * Score text is drawn over the children, and only when a debug paint is present and the
     * layouts logger is enabled.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (debugPaint != null && layouts.isEnabled) {
            drawScores(canvas, debugPaint)
        }
    }

    /**
     * Same as the cover preset, except that owner actions select the profile header in bindHeader
     * and allow the mute-user menu item.
     */
    fun showOwnerPage() {
        hideTitle()
        isFullHeader = true
        showOwnerActions = true
        alwaysHideSeperator = true
        fullBleed = false
        setTrueBlackBackground(false)
    }

    /**
     * Selects the topic header with section links in bindHeader, which also skips the full
     * toolbar. Unlike the other presets, it does not force separators hidden.
     */
    fun showLinkPage() {
        hideTitle()
        isFullHeader = true
        useSectionLinks = true
        fullBleed = false
        setTrueBlackBackground(false)
    }

    /**
     * Maps each index by the child currently found there: a SectionHeaderView maps to the last
     * position, the PageDividerView to the one before it (or to the last when the group hides its
     * header), and any other child to i - 1. With children [container, A, B, header], i = 0, 1, 2,
     * 3 give 2, 0, 1, 3.
     */
    override fun getChildDrawingOrder(totalChildren: Int, i: Int): Int {
        val v = getChildAt(i)
        return if (!(v is SectionHeaderView)) {
            if (v is PageDividerView) {
                if (!group.hideHeader) {
                    totalChildren - 2
                } else {
                    totalChildren - 1
                }
            } else {
                i - 1
            }
        } else totalChildren - 1
    }

    /**
     * Each subscription is tied to this view through bindTo. A hidden-item event flags the
     * matching holder. A source-muted event first collects every group item that the section now
     * reports as hidden, then flags each one with the event's title.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val userSession = FlipboardManager.instance.user
        userSession.hideBus.events().bindTo(this).subscribe { value ->
            if (value is UserSession.ItemHiddenEvent) {
                val itemHiddenEvent = value
                flagItem(itemHiddenEvent.item, itemHiddenEvent.titleResId)
            } else if (value is UserSession.SourceMutedEvent) {
                val sourceMutedEvent = value
                val items: MutableList<FeedItem> = ArrayList()
                for (item in group.items) {
                    if (section.isItemHidden(item)) {
                        items.add(item)
                    }
                }
                for (item in items) {
                    flagItem(item, sourceMutedEvent.titleResId)
                }
            }
        }
        userSession.feedbackBus.events().bindTo(this)
                .subscribe { event ->
                    if (event.type == UserSession.FeedbackType.UNMUTED_SOURCE) {
                        val sourceDomain = event.item.sourceDomain
                        if (sourceDomain != null) {
                            unhideBySource(sourceDomain)
                        }
                    }
                }
        // After a fetch ends, the title text is replaced only when it is visible and differs from
        // the section title. The follow button is then rebuilt from the current showFollowButton
        // flag.
        section.itemEventBus.events().bindTo(this)
                .filter { it is Section.FetchEvent.FetchEnded }
                .observeOnMain()
                .subscribe {
                    val headerView = headerView
                    val toolbar = headerView?.toolbar
                    val toolbarLayout = toolbar?.titleView
                    val headerTitle = toolbarLayout?.findViewById<TextView>(R.id.header_title)
                    if (headerTitle != null && headerTitle.visibility == View.VISIBLE && headerTitle.text != section.title) {
                        headerTitle.text = section.title
                    }
                    setupFollowButton(headerView?.toolbar, section)
                }
        // Only metadata changes for this page's own section update the report-user menu item.
        Section.sectionEventsBus.events().bindTo(this)
                .filter { event -> event.section == section && event is Section.SectionChange.MetaModified }
                .observeOnMain()
                .subscribe {
                    val headerView = headerView
                    if (headerView != null) {
                        val toolbar = headerView.toolbar
                        if (toolbar != null) {
                            toolbar.setMenuItemVisible(R.id.section_report_user, reportUserVisibility)
                        }
                    }
                }
    }

    /**
     * Each holder's view is placed at its area's fractional x and y. The y fraction is taken of
     * the height left after the header and the scrubber's child strip, then offset by the header
     * height. For a width of 1080, a content height of 1800 and a header of 200, an area at x =
     * 0.5, y = 0.5 lands at left 540 and top 200 + 800 = 1000. A full-bleed area starting at y = 0
     * is placed at top 0 instead, under the header, matching the extra height that measureItems
     * gave it.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val contentWidth = right - left
        val contentHeight = bottom - top - (if (scrubber != null) scrubber!!.measuredChildHeight else 0)
        val headerView = headerView
        val headerHeight = if (headerView == null || headerView.visibility == View.GONE) 0 else headerView.measuredHeight
        val heightNoHeader = contentHeight - headerHeight
        val size = itemViewHolders.size
        for (i in 0 until size) {
            val g = itemViewHolders[i]
            val v = g.view
            val a = template.getAreas(landscape)[i]
            val areaLeft = (a.getX(landscape) * contentWidth).toInt()
            var areaTop: Int
            areaTop = if (fullBleed && a.getY(landscape) == 0.toFloat()) {
                0
            } else {
                headerHeight + (a.getY(landscape) * heightNoHeader).toInt()
            }
            v.layout(areaLeft, areaTop, areaLeft + v.measuredWidth, areaTop + v.measuredHeight)
        }
        // The header always spans the full width at the top, and the container is placed at the
        // origin with its full measured size.
        if (headerView != null && headerView.visibility != View.GONE) {
            headerView.layout(0, 0, contentWidth, headerView.measuredHeight)
        }
        val container = itemsContainer
        container.layout(0, 0, container.measuredWidth, container.measuredHeight)
    }

    /**
     * The scrubber is measured only if it has no height yet, and just its child height is
     * reserved. The header gets the exact page width and an unbounded height. The remaining height
     * sets landscape, which is true when the width is smaller than that height: a width of 1080
     * with 1600 left gives true.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = MeasureSpec.getSize(widthMeasureSpec)
        val totalHeight = MeasureSpec.getSize(heightMeasureSpec)
        var contentHeight = totalHeight
        if (scrubber != null) {
            if (scrubber!!.measuredHeight == 0) {
                scrubber!!.measure(widthMeasureSpec, heightMeasureSpec)
            }
            contentHeight -= scrubber!!.measuredChildHeight
        }
        var headerHeight = 0
        if (headerView != null && headerView!!.visibility != View.GONE) {
            val widthSpec = MeasureSpec.makeMeasureSpec(size,
                    MeasureSpec.EXACTLY)
            val heightSpec = MeasureSpec.makeMeasureSpec(totalHeight,
                    MeasureSpec.UNSPECIFIED)
            headerView!!.measure(widthSpec, heightSpec)
            headerHeight = headerView!!.measuredHeight
        }
        val heightNoHeader = contentHeight - headerHeight
        landscape = size < heightNoHeader
        measureItems(size, heightNoHeader, itemViewHolders, 0)
        // Image-right post items are measured twice. After the first pass each one reports its own
        // commonImageWidth, and when there is more than one they are remeasured with the average
        // width: 300 and 360 give 330, so all of them share one image width.
        var imageItemCount = 0
        var totalImageItemWidth = 0
        val holderCount = itemViewHolders.size
        for (i in 0 until holderCount) {
            val g = itemViewHolders[i]
            val v = g.view
            val area = template.getAreas(landscape)[i]
            if (isImageRightLayout(items[i], area, v)) {
                totalImageItemWidth += (v as PostItemPhone).commonImageWidth
                imageItemCount++
            }
        }
        if (imageItemCount > 1) {
            val commonImageWidth = totalImageItemWidth / imageItemCount
            measureItems(size, heightNoHeader, itemViewHolders, commonImageWidth)
        }

        // Have itemsContainer use the same landscape/portrait measurements
        val container = itemsContainer
        container.setSubViewsOrientation(landscape)
        // The container is always measured at the full page size, including the header and
        // scrubber space, not just the item area.
        container.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.EXACTLY))
        setMeasuredDimension(size, totalHeight)
    }

    fun setAudioPage(audioPage: Boolean) {
        this.audioPage = audioPage
    }

    /**
     * Marks the header as having its own background. In bindHeader this selects the inverted
     * header style and suppresses the gradient.
     */
    fun setHeaderBackground(color: Int) {
        hasHeaderBackground = true
        useDefaultBackground = false
        setBackgroundColor(color)
    }

    /**
     * Image, video and audio pages all make refreshItems use the image-page margin for both the
     * inner and outer padding.
     */
    fun setImagePage(imagePage: Boolean) {
        this.imagePage = imagePage
    }

    fun setSectionTilePage(sectionTilePage: Boolean) {
        this.sectionTilePage = sectionTilePage
    }

    fun setVideoPage(videoPage: Boolean) {
        this.videoPage = videoPage
    }

    /**
     * True black also selects the inverted header style, while false clears it and uses the light
     * background. Either way the gradient header background is no longer applied. Returns its
     * argument.
     */
    fun setTrueBlackBackground(useTrueBlack: Boolean): Boolean {
        hasHeaderBackground = useTrueBlack
        useDefaultBackground = false
        setBackgroundResource(if (useTrueBlack) R.color.true_black else R.color.background_light)
        return useTrueBlack
    }

    /**
     * Hides the title of a toolbar already attached to the header and records the choice for
     * toolbars attached later by bindHeader. It also forces dividers off.
     */
    fun hideTitle() {
        titleHidden = true
        val titleLayout = if (headerView != null) headerView!!.toolbar?.titleView else null
        titleLayout?.visibility = View.GONE
        alwaysHideSeperator = true
    }

    /**
     * Starts impression counting for this page. The count is reset, and each ad emitted by the
     * seen-ads stream that is the same instance as the flint ad of the group's last item adds one,
     * until onPageLeave disposes the subscription. An impression is logged directly only for a
     * franchise ad backed by a DFP native custom template. The verification session, if any, is
     * started and records an impression.
     */
    override fun bindAdTracking() {
        adImpressionCount.set(0)
        adSubscription = AdManager2.getSeenAds().doOnNext { ad ->
            val thisGroupsItem = group.items.lastOrNull()
            if (ad === thisGroupsItem?.flintAd) {
                adImpressionCount.incrementAndGet()
            }
        }.subscribe()
        val ad = group.franchiseMeta?.item?.flintAd
        if (ad != null && (ad.item)?.getDfpNativeCustomTemplateAd() != null) {
            AdManager2.logImpression(ad.impressionValue, AdManager2.AdEvent.IMPRESSION, ad.impression_tracking_urls, false, ad, this)
        }
        openMeasurement?.let {
            it.start()
            it.recordImpression()
        }
    }

    /**
     * Replaces each holder that shows an item equal to the given one with a flagged placeholder
     * whose text comes from titleResId. The swap keeps both the holder index, so template areas
     * still line up, and the child index. The original holder is kept in hiddenViewHolders for
     * unhideBySource.
     */
    private fun flagItem(item: FeedItem, titleResId: Int) {
        val size = itemViewHolders.size
        for (i in 0 until size) {
            val g = itemViewHolders[i]
            if (g.item != null && g.item == item) {
                val f = FlaggedViewHolder(context,
                        this, R.layout.flagged_item)
                val tv = f.view.findViewById<View>(R.id.removed_text) as FLTextIntf
                tv.setText(resources.getString(titleResId))
                // Removing and then inserting at i keeps the list size unchanged, so the index
                // loop stays within bounds.
                itemViewHolders.remove(g)
                itemViewHolders.add(i, f)
                val index = indexOfChild(g.view)
                removeView(g.view)
                addView(f.view, index)
                hiddenViewHolders[g] = f
            }
        }
    }

    /**
     * Restores every hidden holder whose item comes from the given source domain, putting its view
     * back at the placeholder's child index. Inserting the original before removing the
     * placeholder leaves it at the placeholder's former list index.
     */
    private fun unhideBySource(source: String) {
        // create a new list to avoid concurrent mod
        for (g in ArrayList(hiddenViewHolders.keys)) {
            if (g.item.sourceDomain == source) {
                val f = hiddenViewHolders[g]
                if (f != null) {
                    val i = itemViewHolders.indexOf(f)
                    itemViewHolders.add(i, g)
                    itemViewHolders.remove(f)
                    val index = indexOfChild(f.view)
                    removeView(f.view)
                    addView(g.view, index)
                    hiddenViewHolders.remove(g)
                }
            }
        }
    }

    /**
     * Padding rules differ by device. On phones, a single-item page is left unchanged. Otherwise,
     * when the page is full bleed or its first item is an image or video, each item gets
     * item_space on any side that does not touch the page edge. The area set is chosen from the
     * configuration orientation, not from the measured landscape flag.
     */
    fun applyItemPadding(between: Int, outside: Int) {
        val resources = resources
        val landscapeOriented = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val size = itemViewHolders.size
        val items = items
        if (FlipboardManager.instance.isPhone()) {
            //if the item on the page is more than one, give it padding, if it equals the only item on the page, no padding at all
            if (items.size > 1) {
                for (i in 0 until size) {
                    val viewType = items[0]
                    if (fullBleed || viewType.isImage || viewType.isVideo) {
                        val a = template.getAreas(landscapeOriented)[i]
                        val v = itemViewHolders[i].view
                        var left = v.paddingLeft
                        val top = v.paddingTop
                        var right = v.paddingRight
                        val bottom = v.paddingBottom
                        val itemSpace = resources.getDimensionPixelSize(R.dimen.item_space)
                        if (a.getX(landscapeOriented) > 0) {
                            left = itemSpace
                        }
                        // A right edge counts as touching the page from 0.99 on. An area at x = 0
                        // with width 0.5 gets right padding, while one at x = 0.5 with width 0.5
                        // does not.
                        if (a.getX(landscapeOriented) + a.getWidth(landscapeOriented) < 0.99) {
                            right = itemSpace
                        }
                        v.setPadding(left, top, right, bottom)
                    }
                }
            }
        } else {
            // On other devices, areas that are not full bleed in either orientation get outside
            // padding on sides exactly at 0 or 1 and between padding everywhere else, while
            // section and audio items get none. With between = 8 and outside = 16, an area at x =
            // 0 with width 0.5 gets 16 on the left and 8 on the right.
            for (i in 0 until size) {
                val v = itemViewHolders[i].view
                val a = template.getAreas(landscapeOriented)[i]
                val f = items[i]
                if (FlipboardManager.instance.isPhone() && (f.type == null || f.isImage)) {
                    v.setPadding(0, 0, 0, 0)
                } else if (!a.fullBleedLandscape && !a.fullBleedPortrait) {
                    if (f.isVideo && FlipboardManager.instance.isPhone() || f.isSection || f.isAudio) {
                        v.setPadding(0, 0, 0, 0)
                    } else {
                        val left = if (a.getX(landscapeOriented) == 0f) outside else between
                        val top = between
                        val right = if (a.getX(landscapeOriented) + a.getWidth(landscapeOriented) == 1f) outside else between
                        val bottom = between
                        v.setPadding(left, top, right, bottom)
                    }
                } else if (f.type == null || f.isImage) {
                    v.setPadding(0, 0, 0, 0)
                }
            }

            // Special case for full-bleed pages: a first item that is not a post gets no padding.
            if (fullBleed && items.isNotEmpty() && items[0].type != null && !items[0].isPost) {
                val v = itemViewHolders[0].view
                v.setPadding(0, 0, 0, 0)
            }

            // Special case for full-margin: top item keeps only its top padding
            if (fullMargin) {
                // Needs at least one holder. Of the padding set above, only the top value is kept.
                val v = itemViewHolders[0].view
                v.setPadding(0, v.paddingTop, 0, 0)
            }
        }
    }

    /**
     * Holders beyond the template's item count are logged and dropped, so holders must be added in
     * area order. When the last expected holder arrives, the container receives the page data, or
     * is hidden on section tile pages, and the header is moved to the last child index.
     */
    fun addItemViewHolder(v: SectionItemView) {
        if (itemViewHolders.size >= template.numberOfItems) {
            val log = FlipLogger.MAIN
            if (log.isEnabled) {
                Log.w(if (log === FlipLogger.MAIN) FlipLogger.getTag() else FlipLogger.getTag() + ": " + log.name,
                        "Too many items added to page, max allowed: " + template.numberOfItems)
            }
            return
        }
        itemViewHolders.add(v)
        addView(v.view)
        if (itemViewHolders.size == template.numberOfItems) {
            if (!sectionTilePage) {
                itemsContainer.setPageData(template, items, itemViewHolders, fullBleed)
            } else {
                itemsContainer.visibility = View.GONE
            }
            if (headerView != null) {
                // force the header to be above all the other items
                bringChildToFront(headerView)
            }
        }
    }

    /**
     * Set up the masthead and header, adding new views as needed.
     */
    fun bindHeader(mastheadClickListener: View.OnClickListener, menuItemClickListener: OnMenuItemClickListener?,
                   isRobotoughContext: Boolean, isSectionFollowed: Boolean, headerIcons: ToolbarSource?,
                   contentGuideEntries: List<ValidSectionLink>?,
                   onContentGuideEntryClick: ((ValidSectionLink) -> Unit)?) {
        // Nothing is built for pages whose group hides the header. When needDividers is true,
        // dividers end up disabled on the toolbar.
        if (headerView == null) {
            return
        }
        var needDividers = alwaysHideSeperator || !fullBleed && imagePage || mgr.sharedPreferences.getBoolean("pref_key_hide_fullbleed_dividers", false)
        // The inverted, light-on-dark style is used when there is an explicit header background,
        // or on full-bleed pages that are not full headers.
        var hasDialogHeaderStyle = hasHeaderBackground || fullBleed && !isFullHeader

        var showFullToolbar = true
        // Header content is chosen in priority order: link page, owner page, cover page, franchise
        // title, then an optional topic bar. The link and topic-bar cases skip the full toolbar.
        if (useSectionLinks) {
            headerView!!.addTopicHeader(section, navSection, navFrom, contentGuideEntries, onContentGuideEntryClick)
            showFullToolbar = false
        } else if (showOwnerActions) {
            headerView!!.addProfileHeader(section)
        } else if (showSectionHeader) {
            headerView!!.addCommunityHeader(section)
            hasDialogHeaderStyle = true
        } else {
            val pageMeta: FranchiseMeta? = group.franchiseMeta
            // A franchise with a non-blank title always gets the regular style, with dividers
            // hidden.
            if (pageMeta != null && !(pageMeta.title ?: "").isBlank()) {
                headerView!!.addFranchiseHeader(section, group.franchiseMeta)
                showFullToolbar = true
                needDividers = true
                hasDialogHeaderStyle = false
            } else {
                if (hasDialogHeaderStyle && !isFullHeader && useDefaultBackground) {
                    headerView!!.setBackgroundResource(R.drawable.top_text_gradient)
                }
                // The topic bar needs content-guide entries and a navigable nav section. When the
                // entry matching this section has a different title, that title is added on a
                // second line after the nav title and a colon.
                if (contentGuideEntries != null && navSection != null && navSection.isNavigable) {
                    var navSectionTitle: String? = navSection.title
                    val sourceItem = contentGuideEntries.firstOrNull { e -> e.remoteId == section.remoteId }
                    val itemTitle = sourceItem?.title
                    if (itemTitle != null && itemTitle != navSectionTitle) {
                        navSectionTitle = """$navSectionTitle:
$itemTitle"""
                    }
                    headerView!!.showTopicBar(navSectionTitle, context.getColorCompat(if (hasDialogHeaderStyle) R.color.white else R.color.black)) {
                        // show content guide
                        ContentGuideDialog(activity, section, navSection, contentGuideEntries, onContentGuideEntryClick).show()
                    }
                    showFullToolbar = false
                }
            }
        }
        if (showFullToolbar) {
            val userSession = FlipboardManager.instance.user
            var toolbar: FLToolbar? = null
            // A pooled toolbar from headerIcons is reused only when its inverted state matches the
            // chosen style, and it is removed from the pool when taken.
            if (headerIcons != null) {
                val navigationIcons = headerIcons.views
                for (iv in navigationIcons) {
                    if (iv is FLToolbar && iv.isInverted == hasDialogHeaderStyle) {
                        toolbar = navigationIcons.removeAt(navigationIcons.indexOf(iv)) as FLToolbar
                        break
                    }
                }
            }
            if (toolbar != null && toolbar.parent != null) {
                CrashReporter.recordNonFatal(IllegalStateException("Somehow the toolbar already had a parent"),
                        "Type of parent is : " + toolbar.parent::class)
            }
            // A toolbar that already has a parent is recorded as non-fatal and replaced by a
            // freshly inflated one. All the menu setup in this block runs only for freshly
            // inflated toolbars.
            if (toolbar == null || toolbar.parent != null) {
                // Inflate a fresh toolbar
                val toolbarLayout = if (hasDialogHeaderStyle) R.layout.toolbar_inverted else R.layout.toolbar_regular
                toolbar = LayoutInflater.from(context).inflate(toolbarLayout, this, false) as FLToolbar
                if (menuItemClickListener != null) {
                    toolbar.addMenuItemClickListener(menuItemClickListener)
                }
                if (userSession.isLoggedIn) {
                    toolbar.inflateMenu(R.menu.section_screen)
                    toolbar.setMenuItemVisible(R.id.section_flip_into, !section.isFlipIntoDisabled)
                    val searchVisibility = FlipboardManager.instance.isSearchEnabled
                    toolbar.setMenuItemVisible(R.id.section_open_search, searchVisibility)
                    toolbar.setMenuItemVisible(R.id.section_report_user, reportUserVisibility)
                    toolbar.setMenuItemVisible(R.id.section_reset_cover_magazine, false)
                    val sectionId = section.sectionId
                    // Service links are added as menu items and remembered by the hash of their
                    // title. The extra listener opens the URL whose title hash matches and returns
                    // false for any other item.
                    val linksHash = ArrayMap<Int, String>()
                    for (link in userSession.getServiceLinks(section.service)) {
                        toolbar.addMenuItem(0, link.title)
                        linksHash[link.title.hashCode()] = link.url
                    }
                    if (linksHash.isNotEmpty()) {
                        toolbar.addMenuItemClickListener(OnMenuItemClickListener menuItemClickListener@{ item: MenuItem ->
                            if (item.title != null && linksHash.containsKey(item.title.hashCode())) {
                                ShareUtil.openDetailActivityForResult(context as Activity, linksHash[item.title.hashCode()], false)
                                return@menuItemClickListener true
                            }
                            false
                        })
                    }
                }
                toolbar.setCustomTitleView(R.layout.section_title_view)
                toolbar.addAdDebugMenu(section)
                toolbar.setMenuItemVisible(R.id.section_block_user_toggle, section.isProfile && !section.isOwnProfile)
                toolbar.setMenuItemTitle(R.id.section_block_user_toggle, context.getString(if (section.isUserBlocked) R.string.unblock_user_with_name else R.string.block_user_with_name, section.title))
                toolbar.configure(true, isRobotoughContext, null)
                if (userSession.isLoggedIn && section.meta.ecommerceCheckoutURL == null) {
                    toolbar.setMenuItemVisible(R.id.section_shopping_cart, false)
                }
                // The density option is shown with the section's current density label, except in
                // a Robotough context or when prominence override is disabled.
                if (!isRobotoughContext && !FlipboardManager.instance.isProminenceOverrideDisabled) {
                    val selectedOption = SettingsDensityActivity.getDensityLabel(section.itemDensity, true)
                    val displayValue = mgr.appContext.getString(R.string.prominence_override_density_display) + ": " + selectedOption
                    toolbar.setMenuItemTitle(R.id.section_item_prominence_override, displayValue)
                } else {
                    toolbar.setMenuItemVisible(R.id.section_item_prominence_override, false)
                }
            }
            if (showSectionHeader) {
                toolbar.addCommunityView(section, navFrom)
            } else {
                toolbar.hideCommunityView()
            }
            // Edit and remove-contributor actions appear only when the last item is a section
            // cover. In that case the share item's extra argument is 2, otherwise 0.
            val lastItem = group.items.lastOrNull()
            val hasCoverOptions = lastItem != null && lastItem.isSectionCover
            val showShareButton = section.isShareable || showSectionHeader || section.isProfile || section.isNavigable
            toolbar.setMenuItemVisibility(R.id.section_share_section, showShareButton, if (hasCoverOptions) 2 else 0)
            val isUserCreatedSection = section.isMagazine && section.isUserOwner(mgr.user)
            toolbar.setMenuItemVisible(R.id.section_edit_magazine, hasCoverOptions && isUserCreatedSection)
            val isContributorSection = !isUserCreatedSection && mgr.user.isContributorSection(section)
            toolbar.setMenuItemVisible(R.id.section_remove_self_as_contributor, hasCoverOptions && isContributorSection)
            toolbar.setMenuItemVisible(R.id.menu_flip_compose, section.canCompose(userSession))
            toolbar.setMenuItemVisible(R.id.section_mute_user, showOwnerActions && section.meta.profileSectionLink != null)
            val titleView = toolbar.titleView
            if (titleView != null) {
                titleView.visibility = if (titleHidden) View.GONE else View.VISIBLE
                if (!isRobotoughContext) {
                    titleView.setOnClickListener(mastheadClickListener)
                    val headerTitle = titleView.findViewById<View>(R.id.header_title) as FLTextIntf
                    val headerMeta = section.meta
                    // A masthead logo with a valid URL, light for the inverted style and dark
                    // otherwise, replaces the text title. Without one, the section title is shown
                    // in a matching text colour.
                    val defaultHeaderLogo = if (hasDialogHeaderStyle) headerMeta.mastheadLogoLight else headerMeta.mastheadLogoDark
                    if (defaultHeaderLogo != null && defaultHeaderLogo.hasValidUrl()) {
                        val headerTitleImage: FLMediaView = titleView.findViewById(R.id.header_title_image)
                        headerTitleImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
                        ImageLoader.with(titleView.context).load(defaultHeaderLogo).fit().into(headerTitleImage)
                        headerTitleImage.visibility = View.VISIBLE
                        headerTitle.setVisibility(View.GONE)
                    } else {
                        headerTitle.setText(section.title)
                        headerTitle.setTextColor(titleView.context.getColorCompat(if (hasDialogHeaderStyle) R.color.text_white else R.color.text_black))
                    }
                    val headerDropArrow: ImageView = titleView.findViewById(R.id.header_drop_arrow)
                    if (section.isDropDownDisabled) {
                        headerDropArrow.visibility = View.GONE
                    } else {
                        headerDropArrow.setColorFilter(ColorFilters.createColorFilter(if (hasDialogHeaderStyle) Color.WHITE else Color.BLACK))
                        headerDropArrow.setOnClickListener(PerformClickListener(titleView))
                    }
                }
            }
            toolbar.setDividerEnabled(!needDividers)
            val isSectionCover = lastItem != null && lastItem.isSectionCover
            // The follow button needs a followed section that the user can add. In a Robotough
            // context it is also suppressed, unless this is an owner page or the last item is a
            // section cover.
            showFollowButton = isSectionFollowed && !(isRobotoughContext && !showOwnerActions && !isSectionCover) && section.canAddToFlipboard(userSession)
            setupFollowButton(toolbar, section)
            // The toolbar is handed to the header only after all configuration is done.
            headerView!!.toolbar = toolbar
        }
    }

    /**
     * Binds the button to the user's own copy of the section when one exists under the same remote
     * id, and falls back to this page's section. When the flag is off, the button is hidden.
     */
    private fun setupFollowButton(toolbar: FLToolbar?, section: Section) {
        if (showFollowButton) {
            toolbar?.let { it.bindFollowButton(FlipboardManager.instance.user.getSection(section.remoteId) ?: section, navFrom) }
        } else {
            toolbar?.setFollowButtonVisibility(View.GONE)
        }
    }

    /**
     * True only for a post view using the image-right layout in a full-width area, on a page with
     * more than one item, in a section without numbering.
     */
    private fun isImageRightLayout(item: FeedItem?, area: SectionPageTemplate.Area, view: View): Boolean {
        return item != null && view is PostItemPhone && area.getWidth(landscape) == 1.0f &&
                items.size > 1 && !section.meta.numbered && view.layout == PostItemPhone.CommonLayout.IMAGE_RIGHT
    }

    /**
     * Measures holders with exact sizes taken from their areas. When commonImageWidth is non-zero,
     * only image-right items are measured, each with that width set first; zero means a normal
     * pass over every holder.
     */
    private fun measureItems(width: Int, heightNoHeader: Int, itemViewHolders: List<SectionItemView>, commonImageWidth: Int) {
        val isMeasureImageRightLayoutItems = commonImageWidth != 0
        val holderCount = itemViewHolders.size
        for (i in 0 until holderCount) {
            val g = itemViewHolders[i]
            val a = template.getAreas(landscape)[i]
            val item = items[i]
            if (isMeasureImageRightLayoutItems) {
                val v = g.view
                if (!isImageRightLayout(item, a, v)) {
                    continue
                }
            }
            var childWidth = (a.getWidth(landscape) * width).toInt()
            var childHeightNoHeader = (a.getHeight(landscape) * heightNoHeader).toInt()
            var pageHeightNoHeader = heightNoHeader

            // Include the header in measurement.
            if (fullBleed && a.getY(landscape) == 0.toFloat()) {
                val headerView = headerView
                if (headerView != null && headerView.visibility != View.GONE) {
                    childHeightNoHeader += headerView.measuredHeight
                    pageHeightNoHeader += headerView.measuredHeight
                }
            }

            // Trim items so they don't extend out of the page.
            val x_start = (a.getX(landscape) * width).toInt()
            val y_start = (a.getY(landscape) * heightNoHeader).toInt()
            // For a width of 1000, an area at x = 0.6 with width 0.5 asks for 500 but is trimmed
            // to 400.
            childWidth = min(width - x_start, childWidth)
            childHeightNoHeader = min(pageHeightNoHeader - y_start, childHeightNoHeader)
            // Placeholders get their text size adjusted to the height they are about to receive.
            if (g is FlaggedViewHolder) {
                val removedTextView = g.view.findViewById<TextView>(R.id.removed_text)
                if (removedTextView != null) {
                    fitHiddenText(removedTextView, childHeightNoHeader)
                }
            }
            if (isMeasureImageRightLayoutItems) {
                (g as PostItemPhone).commonImageWidth = commonImageWidth
            }
            g.view.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeightNoHeader, MeasureSpec.EXACTLY))
        }
    }

    /**
     * Only the story-hidden label is adjusted. When two lines at the default flagged size would
     * exceed the height left after the vertical margins, the smaller size is applied: with a
     * default of 40 px and 70 px available, 80 > 70 switches to the small size. Other labels keep
     * their size.
     */
    private fun fitHiddenText(removedTextView: TextView, desiredHeight: Int) {
        val lp = removedTextView.layoutParams as MarginLayoutParams
        val marginHeight = lp.topMargin + lp.bottomMargin
        var textHeight = desiredHeight - marginHeight
        var textSize = activity.resources.getDimensionPixelSize(R.dimen.default_flagged_text_size)
        if (removedTextView.text == resources.getText(R.string.story_hidden_label_title)) {
            if (textSize * 2 > textHeight) {
                textSize = activity.resources.getDimensionPixelSize(R.dimen.small_flagged_text_size)
                removedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
            }
        }
    }

    /**
     * Binds the items to their view holders and applies the item padding.
     */
    fun refreshItems() {
        // Holders are bound by index. Items that have no holder are reported as a non-fatal
        // mismatch with the items serialised as JSON, and surplus holders are left unbound.
        val size = items.size
        val holderCount = itemViewHolders.size
        for (i in 0 until size) {
            val f = items[i]
            if (i < holderCount) {
                val g = itemViewHolders[i]
                g.bind(section, f)
                if (g is PageboxItemView) {
                    g.setPagebox(group.pagebox)
                }
            } else {
                CrashReporter.recordNonFatal(IllegalStateException("SectionPage: number of itemViewHolders mismatch with number of items"),
                        JsonParser.toJson(items) + "\n\nnumber of items = " + size + "\nnumber of itemViewHolders = " + holderCount)
            }
        }
        if (imagePage || videoPage || audioPage) {
            applyItemPadding(resources.getDimensionPixelSize(R.dimen.section_item_image_page_margin),
                    resources.getDimensionPixelSize(R.dimen.section_item_image_page_margin))
        } else {
            applyItemPadding(resources.getDimensionPixelSize(R.dimen.section_item_between),
                    resources.getDimensionPixelSize(R.dimen.section_item_outside))
        }
        // Creates the verification session that bindAdTracking later starts.
        bindOpenMeasurement()
    }

    /**
     * The session is replaced only when the group has verification data; otherwise any previous
     * session object stays assigned.
     */
    fun bindOpenMeasurement() {
        val openMeasurementVerification = group.openMeasurementVerification
        if (openMeasurementVerification != null) {
            openMeasurement = VerificationSession.create(this, context, openMeasurementVerification)
        }
    }

    // Draws the layout score of each item for debugging
    protected open fun drawScores(canvas: Canvas, textPaint: Paint) {
        // Pairs template areas with holders by index and stops when either runs out. Scores use
        // the canvas height minus the action bar height, and the text is drawn halfway down each
        // child, 50 px in from its left edge.
        if (itemViewHolders.isEmpty()) {
            return
        }
        var itemViewIndex = 0
        val width = canvas.width
        val maxHeight = canvas.height - resources.getDimensionPixelSize(R.dimen.action_bar_height)
        for (area in template.getAreas(landscape)) {
            if (itemViewIndex >= itemViewHolders.size) {
                break
            }
            val child = itemViewHolders[itemViewIndex].view
            val builder = StringBuilder()
            val score = Group.calculateScore(width, maxHeight, area, section, items[itemViewIndex],
                    landscape, builder)
            canvas.drawText("Score: " + score + " why: " + builder.toString(),
                    child.x + 50, child.y + child.height / 2, textPaint)
            itemViewIndex++
        }
    }

    /**
     * Draws the page, then the scrubber state for the FlipView's current page, so the parent must
     * be a FlipView.
     */
    override fun drawForFlip(canvas: Canvas, flipPosition: Int) {
        draw(canvas)
        val container = parent as FlipView
        scrubber?.drawForPage(canvas, container.currentPageIndex)
    }

    /**
     * Subclasses can return false to skip the layout and ad-metric reporting in setUserVisible.
     */
    open val isTrackingEnabled: Boolean
        get() {
            return true
        }

    override val view: SectionPageView
        get() {
            return this
        }
    /**
     * These values are fixed, and the page position setters below ignore their arguments.
     */
    override val pageCount: Int
        get() {
            return 0
        }

    override fun setNextViewIndex(nextViewIndex: Int) {}
    override val currentPage: Int
        get() {
            return 0
        }

    override fun setCurrentPage(position: Int) {}
    /**
     * Runs on the IO scheduler when called from setUserVisible. Each item is reported with the
     * layout source, and nothing happens without a listener.
     */
    private fun reportLayoutItems(pageItems: List<FeedItem>) {
        for (item in pageItems) {
            if (pageListener != null) {
                pageListener.onItemDisplayed(section, item, "layout")
            }
        }
    }

    /**
     * Initialize the section page. It describes how to layout one page of a section.
     *
     * @param group       The item containing the layout information.
     */
    init {
        // Drawing is enabled so that dispatchDraw's debug overlay can run. The container is added
        // as child 0, before the optional header, and custom drawing order makes
        // getChildDrawingOrder take effect.
        setWillNotDraw(false)
        template = group.template
        items = group.items
        itemsContainer = PageDividerView(context)
        addView(itemsContainer)
        if (!group.hideHeader) {
            headerView = View.inflate(context, R.layout.section_header, null) as SectionHeaderView
            addView(headerView)
        }
        setChildrenDrawingOrderEnabled(true)
    }
}
