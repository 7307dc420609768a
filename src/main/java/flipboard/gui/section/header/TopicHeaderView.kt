/*
 * Lays out a topic header with the title and follower count stacked at the top start, a follow
 * button beside the title on the end side, and a subsections bar pinned to the bottom. onMeasure
 * sizes the follow button first, so both text views are measured with its width held back, then
 * sums the heights. onLayout places the children from those measured sizes, so it depends on a
 * measure pass having run. bindSection fills the views from headerSection when one is given,
 * otherwise from section, and shows or hides the follow button and the subsections bar.
 */
package flipboard.gui.section.header

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.resources.ResourceIds
import app.util.AppUtils
import flipboard.gui.FollowButton
import flipboard.gui.MarginViewGroup
import flipboard.gui.ViewBindings
import flipboard.gui.section.FollowerCountFormatter
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.space.TopicSpaceSubsectionsBar
import flipboard.util.TextFormatting
import kotlin.math.max

/**
 * Header for a topic section.
 * 1. Title
 * 2. Follower count
 * 3. Follow Button
 * 4. Optional subsections bar
 */
class TopicHeaderView : MarginViewGroup {
    private val topicTextView by ViewBindings.bindView<TextView>(this, ResourceIds.topic_header_tag)
    private val followerCountTextView by ViewBindings.bindView<TextView>(this, ResourceIds.topic_header_follower_count)
    private val followButton by ViewBindings.bindView<FollowButton>(this, ResourceIds.topic_header_follow_button)
    private val subsectionsBar by ViewBindings.bindView<TopicSpaceSubsectionsBar>(this, ResourceIds.topic_header_subsections_bar)

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        val right = r - l - paddingRight
        val bottom = b - t - paddingBottom
        var top = paddingTop

        // layoutTop's return value is added to top, so the follower count is placed directly below
        // the title.
        top += MarginViewGroup.layoutTop(topicTextView, top, left, right, Gravity.START)
        MarginViewGroup.layoutTop(followerCountTextView, top, left, right, Gravity.START)

        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        // The button's anchor is the end edge: right in left-to-right layouts, left in
        // right-to-left ones.
        val start = if (isRtl) left else right
        // This centers the button vertically on the title's bounds, which the call on the line
        // above has just set, so the two calls must stay in this order.
        MarginViewGroup.layoutHorizontal(followButton, start, topicTextView.top, topicTextView.bottom, Gravity.CENTER_VERTICAL, isRtl)
        MarginViewGroup.layoutBottom(subsectionsBar, bottom, left, right, Gravity.CENTER_HORIZONTAL)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildWithMargins(followButton, widthMeasureSpec, heightMeasureSpec)

        val followMaxWidth = MarginViewGroup.getChildWidth(followButton)
        // The follow button's width is passed as width already used, so the text cannot run
        // underneath the button.
        measureChildWithMargins(topicTextView, widthMeasureSpec, followMaxWidth, heightMeasureSpec, 0)
        measureChildWithMargins(followerCountTextView, widthMeasureSpec, followMaxWidth, heightMeasureSpec, 0)

        measureChildWithMargins(subsectionsBar, widthMeasureSpec, heightMeasureSpec)

        // Example: a title of 40 px and a count of 20 px against a 48 px button give 60; with a 56
        // px bar and 8 px of padding on top and bottom the height is 132.
        val contentHeight = max(
            MarginViewGroup.getChildHeight(topicTextView) + MarginViewGroup.getChildHeight(followerCountTextView),
            MarginViewGroup.getChildHeight(followButton))
        val desiredHeight = contentHeight + MarginViewGroup.getChildHeight(subsectionsBar) + paddingTop + paddingBottom

        // The width is the spec size whatever the spec mode, and the height ignores
        // heightMeasureSpec's limit.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), desiredHeight)
    }

    fun bindSection(
        section: Section,
        headerSection: Section?,
        navFrom: String,
        subsections: List<ValidSectionLink>?,
        handleTopicTap: ((ValidSectionLink) -> Unit)?) {
        // Title, follower count and follow button come from this section, but the subsections bar
        // below still uses section's remoteId.
        val sectionForHeader = headerSection ?: section
        topicTextView.text = sectionForHeader.displayTitle?.let { TextFormatting.formatTopicTitle(it) }

        val followerCount = sectionForHeader.getMetricsByType("follower").map { optionalMetric ->
            optionalMetric.value?.let { FollowerCountFormatter.format(context, it) }.orEmpty()
        }
        // The formatted text is delivered on the main thread before it touches the view.
        AppUtils.observeOnMain(followerCount).subscribe { AppUtils.setTextOrHide(followerCountTextView, it) }

        val userSession = FlipboardManager.instance.user
        // The button is hidden during first run or when the section cannot be added.
        val followButtonVisible = sectionForHeader.canAddToFlipboard(userSession) && !userSession.isFirstRun
        followButton.visibility = if (followButtonVisible) View.VISIBLE else View.GONE
        if (followButtonVisible) {
            // If the user already holds a section with this remoteId, the button works with that
            // one instead of the header's own.
            val followSection = userSession.getSection(sectionForHeader.remoteId) ?: sectionForHeader
            followButton.setSection(followSection)
            followButton.setFeedId(followSection.remoteId)
            followButton.from = navFrom
        }

        // The bar is shown only when both the list and the tap callback are present.
        if (subsections == null || handleTopicTap == null) {
            subsectionsBar.visibility = View.GONE
        } else {
            subsectionsBar.visibility = View.VISIBLE
            subsectionsBar.setSubsections(subsections, section.remoteId, handleTopicTap)
        }
    }
}
