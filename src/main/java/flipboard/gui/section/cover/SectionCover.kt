/*
 * Renders a section or magazine cover as a custom view group. It shows a full-bleed background
 * image under a bottom gradient, with the title, subtitle and contributor line stacked down from
 * the top, and the branding text, metric bar and privacy icon stacked up from the bottom. bind
 * stores the section and cover item, picks the background image, fills the metrics from cached
 * commentary or a fetch, and shrinks the title to fit the screen width. onAttachedToWindow relies
 * on bind having run first. Only then does it subscribe to contributor-loaded events for this
 * section and ask the section to load contributors, and each distinct contributor list is passed
 * to setContributors. The invite button starts a share flow that captures a cover image and sends
 * a contributor invite.
 */
package flipboard.gui.section.cover

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.resources.ColorRes
import app.resources.DimenRes
import app.resources.ResourceIds
import app.resources.StringResources
import flipboard.activities.BaseActivity
import flipboard.gui.FLMediaView
import flipboard.gui.MarginViewGroup
import flipboard.gui.MetricBar
import flipboard.gui.ToastHelper
import flipboard.gui.bindView
import flipboard.gui.board.findSectionByRemoteId
import flipboard.gui.comments.OverlappingFacePileView
import flipboard.gui.section.FollowerCountFormatter
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.item.SectionItemView
import flipboard.model.FeedItem
import flipboard.model.Metric
import flipboard.service.ConfigSettings
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader
import flipboard.util.NavigationHelper
import flipboard.util.SocialActions
import app.util.AppUtils
import app.util.ScreenUtil
import app.util.rx.DisposableSubscriber
import app.util.rx.RxViewUtil
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlin.math.min

class SectionCover : MarginViewGroup, SectionItemView {
    /**
     * Cover item chosen in bind, either the one passed in or the section's own coverItem; null
     * until bind runs with a non-null section.
     */
    private var feedItem: FeedItem? = null
    private val backgroundImageView: FLMediaView by bindView(ResourceIds.section_cover_background_image)
    private val bottomGradient: View by bindView(ResourceIds.section_cover_bottom_gradient)
    private val titleTextView: TextView by bindView(ResourceIds.section_cover_title)
    private val subtitleTextView: TextView by bindView(ResourceIds.section_cover_subtitle)
    private val contributorInfo: View by bindView(ResourceIds.section_cover_contributors_info)
    private val authorTextView: TextView by bindView(ResourceIds.section_cover_author)
    private val contributorAvatars: OverlappingFacePileView by bindView(ResourceIds.section_cover_contributor_avatars)
    private val inviteButton: View by bindView(ResourceIds.section_cover_invite_contributors)
    private val infoTextView: TextView by bindView(ResourceIds.section_cover_info) // branding
    private val metricBar: MetricBar by bindView(ResourceIds.section_cover_metric_bar)
    private val privacyIcon: View by bindView(ResourceIds.section_cover_privacy_icon)
    /**
     * Set by bind and read by the contributor subscription, the share flow and setContributors;
     * while it is null, onAttachedToWindow does nothing.
     */
    private var section: Section? = null
    /**
     * Written by setContributors and read by the contributor click listener in bind, which opens
     * the contributor list only when this is above 1.
     */
    private var contributorCount = 0

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Picks the first image source in this order: the referred item's image, then the item's own
     * image, then a random image-bearing item from the section's items, and finally the configured
     * default magazine URL. Branding text is updated in every case except the last one.
     */
    private fun setBackgroundImageView(feedItem: FeedItem) {
        val image = feedItem.refersTo?.getAvailableImage()

        val request: ImageLoader.LoadImageRequestBuilder
        if (image != null) {
            request = ImageLoader.with(context)
                    .load(image)
            // refersTo is non-null here, because image was read from it through a safe call.
            setInfoText(feedItem.refersTo!!)
        } else if (feedItem.image != null) {
            request = ImageLoader.with(context)
                    .load(feedItem.image)
            setInfoText(feedItem)
        } else {
            // show an image from the section if there is no cover image
            val randomFeedItem = FollowerCountFormatter.randomItemWithImage(section?.items, 10)
            if (randomFeedItem != null) {
                val randomImage = randomFeedItem.getAvailableImage()
                request = ImageLoader.with(context)
                        .load(randomImage)
                setInfoText(randomFeedItem)
            } else {
                request = ImageLoader.with(context)
                        .load(ConfigSettings.instance.DefaultMagazineImageURLString)
            }
        }
        request.into(backgroundImageView)
    }

    /**
     * The branding text comes from the given item. The click listener that opens the source URL in
     * a viewer is attached only when the item has a sourceURL.
     */
    private fun setInfoText(feedItem: FeedItem) {
        val brandingText = FollowerCountFormatter.getBrandingText(feedItem)
        AppUtils.setTextOrHide(infoTextView, brandingText)
        feedItem.sourceURL?.let { url ->
            infoTextView.setOnClickListener { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        }
    }

    override fun getItem() = feedItem

    /**
     * The cover never reports itself as swipeable.
     */
    fun canSwipe() = false

    /**
     * Selection is refused for every y position.
     */
    fun canSelect(y: Int) = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Both checks return early when bind has not run yet, so no subscription is made and no
        // contributors are loaded.
        val section = section ?: return // set in setSection
        feedItem ?: return // set in setSection
        // Only ContributorsLoaded events whose section has the same remote id get through.
        // distinctUntilChanged drops a contributor list equal to the previous one, and observeOn
        // moves the work to the main thread because setContributors touches views.
        Section.sectionEventsBus.events().filter(
                Predicate { sectionEvent: Section.SectionChange ->
                    (sectionEvent is Section.SectionChange.ContributorsLoaded) && sectionEvent.section.isSameRemoteId(section)
                }
        )
                .compose(RxViewUtil.bindTransformer(this@SectionCover))
                .map(Function { sectionEvent: Section.SectionChange -> FollowerCountFormatter.getContributors(sectionEvent.section, feedItem) })
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(Consumer<List<ContributorItem>> { setContributors(it) })
                .subscribe(DisposableSubscriber())
        // This runs after the subscription is in place, so a ContributorsLoaded event it causes
        // can reach the filter above.
        section.loadContributors()
    }

    override fun getView(): View {
        return this
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Child views from bindView are looked up here, after inflation has added them.
        inviteButton.setOnClickListener({ shareMagazine() })
        metricBar.unselectedTextColor = AppUtils.getColor(context, ColorRes.white)
        bottomGradient.background = FollowerCountFormatter.createGradient(AppUtils.getColor(context, ColorRes.gradient_base), 8, 80)
        contributorAvatars.avatarSize = resources.getDimensionPixelSize(DimenRes.section_item_cover_facepile_avatar_size)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // The background spans the whole given rectangle. The other children are placed in
        // coordinates relative to this view.
        backgroundImageView.layout(l, t, r, b)
        bottomGradient.layout(l, bottomGradient.measuredHeight, r, b)
        val left = paddingLeft
        val right = r - l - paddingRight

        // Top stack: each layoutTop result is added to lowestY, which starts at 0. For example, a
        // title that returns 60 puts the subtitle at y 60. The contributor row comes last, so its
        // height is not added.
        var lowestY = 0
        lowestY += MarginViewGroup.layoutTop(titleTextView, lowestY, left, right, Gravity.START)
        lowestY += MarginViewGroup.layoutTop(subtitleTextView, lowestY, left, right, Gravity.START)
        // contributors subtitle
        MarginViewGroup.layoutTop(contributorInfo, lowestY, left, right, Gravity.START)

        val bottom = paddingBottom
        // Bottom stack: this starts at the height minus paddingBottom. For example, a height of
        // 800 with padding 16 gives 784, and branding text that uses 40 leaves 744. The metric bar
        // is aligned to start and the privacy icon to end, and both sit on that same baseline.
        var highestY = b - t - bottom
        highestY -= MarginViewGroup.layoutBottom(infoTextView, highestY, left, right, Gravity.CENTER_HORIZONTAL)
        // metrics
        MarginViewGroup.layoutBottom(metricBar, highestY, left, right, Gravity.START)
        // privacy icon
        MarginViewGroup.layoutBottom(privacyIcon, highestY, left, right, Gravity.END)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The view takes the size from both specs whatever their mode, so the parent decides its
        // size.
        setMeasuredDimension(
                View.MeasureSpec.getSize(widthMeasureSpec),
                View.MeasureSpec.getSize(heightMeasureSpec))
        measureChildWithMargins(backgroundImageView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(bottomGradient, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(titleTextView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(contributorInfo, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(subtitleTextView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(infoTextView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        // The privacy icon must be measured before the metric bar, because its width is passed on
        // as space the metric bar may not use.
        measureChildWithMargins(privacyIcon, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(
                metricBar,
                widthMeasureSpec,
                MarginViewGroup.getChildWidth(privacyIcon), // leave space for the privacy icon at the end
                heightMeasureSpec,
                0)
    }

    fun setActionListener(action: Int, listener: View.OnClickListener) {
    }

    private fun shareMagazine() {
        val section = section
        // The cast assumes the view is hosted in a BaseActivity.
        val activity = context as BaseActivity
        val user = FlipboardManager.instance.user.findAccount("flipboard")
        val sectionTitle = section?.displayTitle
        // A missing section, a missing "flipboard" account or a missing title ends the flow with
        // an error toast.
        if (section == null || user == null || sectionTitle == null) {
            ToastHelper.showError(activity, activity.getString(StringResources.share_error_generic))
            return
        }

        // When a smart magazine matches the remote id, its root topic id goes into the share URLs;
        // when none matches, null is passed.
        findSectionByRemoteId(section.remoteId)
                .flatMap { optionalMatchedSmartMagazine ->
                    val matchedSmartMagazine = optionalMatchedSmartMagazine.value
                    SocialActions.getShareUrls(
                            activity,
                            section.remoteId,
                            section.displayTitle,
                            section.imageUrl,
                            true,
                            matchedSmartMagazine?.rootTopic?.remoteid)
                }
                .doOnNext({ (shareUrl, contributorUrl) ->
                    // hide the invite button while capturing the share image
                    inviteButton.visibility = View.INVISIBLE
                    // The button is hidden only around this call, so the invite button stays out
                    // of the captured share image.
                    val imageUri = SocialActions.captureShareImage(activity)
                    inviteButton.visibility = View.VISIBLE
                    SocialActions.shareContributorInvite(
                            activity,
                            user.name,
                            sectionTitle,
                            shareUrl,
                            contributorUrl,
                            imageUri,
                            section.remoteId,
                            section.partnerId2,
                            "magazine_cover")
                })
                .compose(RxViewUtil.bindTransformer(this))
                .subscribe(DisposableSubscriber())
    }

    private fun setProfileMetrics(profileMetrics: List<Metric>) {
        // At most the first four metrics are kept: six metrics give four, and two give two. The
        // lambda answers false for every metric.
        val itemsToInclude = min(4, profileMetrics.size) // only include the first N metrics
        metricBar.addMetrics(profileMetrics.subList(0, itemsToInclude), { false })
    }

    override fun bind(section: Section?, feedItem: FeedItem?) {
        // A null section leaves the view exactly as it was.
        section ?: return
        this.section = section
        val coverItem = feedItem ?: section.coverItem
        this.feedItem = coverItem
        // The privacy icon shows only for magazines that are not public.
        privacyIcon.visibility = if (section.isPublicMagazine) {
            View.GONE
        } else {
            View.VISIBLE
        }
        if (coverItem != null) {
            setBackgroundImageView(coverItem)

            // Cached metrics are used when they are present and do not need a refresh at the
            // current time. Otherwise they are fetched by activity id. With neither, no metrics
            // are set.
            if (coverItem.commentary.profileMetrics != null && !coverItem.shouldFetchActivity(System.currentTimeMillis())) {
                val profileMetrics = coverItem.commentary.profileMetrics!!
                setProfileMetrics(profileMetrics)
            } else coverItem.itemActivityId?.let { itemActivityId ->
                FlipboardManager.instance.fetchCommentary(listOf(itemActivityId)) { rv ->
                    val profileMetrics = rv.items?.firstOrNull()?.profileMetrics
                    // The fetch callback posts to the main thread, since setProfileMetrics changes
                    // views.
                    if (profileMetrics != null) FlipboardManager.instance.postOnMainThread(Runnable { setProfileMetrics(profileMetrics) })
                }
            }
            setTitle(coverItem.title)
            AppUtils.setTextOrHide(subtitleTextView, coverItem.description)
        }

        // With more than one contributor, a tap opens the contributor list, and only when the
        // section's contributor list is non-empty. With zero or one, it launches the profile
        // section link, if there is one.
        contributorInfo.setOnClickListener {
            if (contributorCount > 1) {
                val contributors = section.contributors
                if (contributors != null && !contributors.isEmpty()) {
                    NavigationHelper.openContributors(context as BaseActivity, section.remoteId, "magazine_cover")
                }
            } else section.meta.profileSectionLink?.let { SectionLauncher.of(it).launch(context, "magazine_cover") }
        }
    }

    private fun setContributors(contributors: List<ContributorItem>) {
        // For several contributors, the text is built naming 3, 2 and then 1 contributor, stopping
        // at the first that fits. The view stays INVISIBLE while trying, so no text that does not
        // fit is shown. If none fits, the one-contributor text remains.
        if (contributors.size > 1) {
            // multiple contributors
            val doublePadding = 2 * resources.getDimensionPixelSize(DimenRes.container_margin)
            val width = ScreenUtil.getScreenWidth()
            authorTextView.visibility = View.INVISIBLE
            for (i in 3 downTo 1) {
                authorTextView.text = FollowerCountFormatter.getContributorsText(contributors, i)
                authorTextView.measure(
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                // Example: screen 1080 px and a container margin of 16 give padding 32. A 1100 px
                // text fails, and a 900 px text fits and ends the loop.
                if (authorTextView.measuredWidth + doublePadding < width) {
                    /** we found a string that fits! */
                    break
                }
            }
            authorTextView.visibility = View.VISIBLE
        } else {
            // just one contributor
            AppUtils.setTextOrHide(authorTextView, FollowerCountFormatter.getContributorsText(contributors, 1))
        }
        // show the invite button if we are the magazine owner, or we have been explicitly invitable
        val section = section
        val showInviteButton = when {
            section?.isMagazine == true -> {
                val magazineTarget = section.meta.magazineTarget
                val userIsMagazineContributorAndCanInvite =
                        magazineTarget != null && // we have a target user id
                                FlipboardManager.instance.user.isLoggedInAs(magazineTarget) && // and we are logged in as that user id
                                section.meta.magazineContributorsCanInviteOthers // and we can invite others
                section.isUserOwner(FlipboardManager.instance.user) // we are the owner
                        || userIsMagazineContributorAndCanInvite // or we can invite because we are a contributor
            }
            else -> {
                false // this section is not a magazine, we do not need to invite someone to contribute
            }
        }
        inviteButton.visibility = if (showInviteButton) View.VISIBLE else View.GONE
        // Stored for the click listener set in bind.
        contributorCount = contributors.size
        contributorAvatars.visibility = View.VISIBLE
        // The face pile shows at most the first five contributors, each with its smallest image
        // URL or null.
        contributorAvatars.setFacePileList(contributors.take(5).map { contributorItem ->
            OverlappingFacePileView.Face(contributorItem.name, contributorItem.image?.getSmallestUrl())
        })
    }

    private fun setTitle(title: String?) {
        // A null, empty or whitespace-only title hides the title view.
        if (title == null || title.isBlank()) {
            titleTextView.visibility = View.GONE
        } else {
            // Thirty-two dp is doubled, for one margin on each side.
            val padding = ScreenUtil.dpToPx(32.0f, context) * 2
            val bigTextSize = ScreenUtil.pxToSp(resources.getDimensionPixelSize(DimenRes.section_item_cover_title), context).toInt()
            // The size is tried in steps of 1 from the big size down to 85% of it. For example, a
            // big size of 40 gives a small size of 34, and the sizes tried are 40, 39 and so on
            // down to 34.
            val smallTextSize = (bigTextSize * 0.85f).toInt()
            val availableWidth = ScreenUtil.getScreenWidth()
            // scale down the font size if we have a very long title
            titleTextView.visibility = View.INVISIBLE
            titleTextView.text = title
            for (i in bigTextSize downTo smallTextSize) {
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, i.toFloat())
                titleTextView.measure(
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                if (titleTextView.measuredWidth + padding < availableWidth)
                    break /** we found a string that fits! */
                // After a size fails, the text goes back to the big size before the next, smaller
                // size is tried. So when no size fits, the title ends at the big size.
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, bigTextSize.toFloat())
            }
            titleTextView.visibility = View.VISIBLE
        }
    }
}
