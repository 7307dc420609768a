/*
 * A section action bar that inflates its own layout and, on bind, switches between a single
 * centered button and a title with action buttons. onMeasure sizes the back button and the buttons
 * container first, then gives the centered views the width those two leave. onLayout puts the back
 * button at the start edge and the buttons container at the end edge. It then centers either the
 * single button or the title, keeping the title clear of the buttons. Right-to-left layout swaps
 * the sides.
 */
package app.board.layout

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.resources.AttrRes
import app.resources.DimenRes
import app.resources.LayoutRes
import app.resources.ResourceIds
import app.util.AppUtils
import app.util.ColorFilters
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.MarginViewGroup
import flipboard.gui.SectionTitleView
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ArticleTextFormatter
import flipboard.util.ImageLoader
import flipboard.util.TextFormatting

class SectionActionBar(context: Context) : MarginViewGroup(context) {

    val backButton: View
    val flipboardButton: View
    val sectionTitleView: SectionTitleView
    val sectionTitleDropArrow: ImageView
    private val titleText: TextView
    private val titleImage: FLMediaView
    private val buttonsContainer: View
    val shareButton: View
    val flipButton: View
    val flipComposeButton: View
    val followButton: FollowButton

    init {
        LayoutInflater.from(context).inflate(LayoutRes.package_action_bar_ngl, this)
        // The height is fixed from a dimension resource, and onMeasure reports the spec's size
        // rather than a size derived from the children.
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(DimenRes.package_action_bar_height))
        setBackgroundColor(AppUtils.getColor(context, AttrRes.backgroundDefault))

        backButton = this.findViewById(ResourceIds.package_action_bar_back_button)
        // The read-more label and its color inside this button are set once here; bindSection only
        // toggles the button's visibility.
        flipboardButton = this.findViewById<View>(ResourceIds.package_action_bar_flipboard_button).apply {
            with(findViewById<TextView>(ResourceIds.toolbar_up_text)) {
                text = ArticleTextFormatter.readMoreLabel(context)
                setTextColor(AppUtils.getColor(context, AttrRes.textPrimary))
            }
        }
        sectionTitleView = this.findViewById(ResourceIds.package_action_bar_title)
        sectionTitleDropArrow = this.findViewById<ImageView>(ResourceIds.header_drop_arrow).apply {
            colorFilter = ColorFilters.createColorFilter(AppUtils.getAttrColor(context, AttrRes.textPrimaryOld))
        }
        titleText = this.findViewById(ResourceIds.header_title)
        titleImage = this.findViewById(ResourceIds.header_title_image)
        buttonsContainer = this.findViewById(ResourceIds.package_action_bar_buttons_container)
        shareButton = this.findViewById(ResourceIds.package_action_bar_share_button)
        flipButton = this.findViewById(ResourceIds.package_action_bar_flip_button)
        flipComposeButton = this.findViewById(ResourceIds.package_action_bar_flip_compose_button)
        followButton = this.findViewById(ResourceIds.package_action_bar_follow_button)
    }

    fun bindSection(section: Section, useFlipboardButton: Boolean) {
        // Both branches set the visibility of the buttons container, the title view and the
        // flipboard button, so a bar rebound with the other flag switches modes. The flipboard
        // branch leaves the title text, logo and action buttons as they were last bound.
        if (useFlipboardButton) {
            buttonsContainer.visibility = View.GONE
            sectionTitleView.visibility = View.GONE
            flipboardButton.visibility = View.VISIBLE
        }
        else {
            buttonsContainer.visibility = View.VISIBLE
            sectionTitleView.visibility = View.VISIBLE
            flipboardButton.visibility = View.GONE

            // Appearance
            val logo = if (AppUtils.getBoolean(context, AttrRes.isDarkTheme, false)) {
                section.meta.mastheadLogoLight
            }
            else {
                section.meta.mastheadLogoDark
            }
            // The logo replaces the text title only when it is present and has a valid URL.
            // Otherwise the display title is shown, formatted as a topic title for topic feeds,
            // and a null title stays null.
            if (logo != null && logo.hasValidUrl()) {
                titleText.visibility = View.GONE
                titleImage.apply {
                    setScaleType(ImageView.ScaleType.CENTER_INSIDE)
                    ImageLoader.with(context).load(logo).into(this)
                    visibility = View.VISIBLE
                }
            }
            else {
                titleText.apply {
                    text = if (section.isTopicFeed) {
                        section.displayTitle?.let { TextFormatting.formatTopicTitle(it) }
                    }
                    else {
                        section.displayTitle
                    }
                    setTextColor(AppUtils.getColor(context, AttrRes.textPrimaryOld))
                    visibility = View.VISIBLE
                }

                titleImage.visibility = View.GONE
            }

            // Buttons
            if (section.isBundle) {
                shareButton.visibility = View.VISIBLE
                flipButton.visibility = View.VISIBLE
                flipComposeButton.visibility = View.GONE
                followButton.visibility = View.GONE
            }
            else {
                shareButton.visibility = View.GONE
                flipButton.visibility = View.GONE
                val user = FlipboardManager.instance.user
                flipComposeButton.visibility = if (section.isContributor(user)) View.VISIBLE else View.GONE

                val canFollow = section.canAddToFlipboard(user) && !FlipboardManager.instance.user.isFirstRun
                followButton.visibility = if (canFollow) View.VISIBLE else GONE
                if (canFollow) {
                    // The follow button is bound to the user's own section with this remote id
                    // when one exists, falling back to the displayed section.
                    val sectionToBind = user.getSection(section.remoteId) ?: section
                    followButton.setSection(sectionToBind)
                    followButton.setFeedId(sectionToBind.remoteId)
                }
            }
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        // Despite their names, these hold content edges in local coordinates. For a 400-pixel bar
        // with 16 pixels of padding on each side, paddingLeft is 16 and paddingRight is 384.
        val paddingRight = right - left - paddingRight
        val paddingBottom = bottom - top - paddingBottom
        // In right-to-left the start is the right edge, so the back button and the buttons
        // container swap sides and their mirroring flag flips.
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL

        val startX = if (rtl) paddingRight else paddingLeft
        MarginViewGroup.layoutHorizontal(backButton, startX, paddingTop, paddingBottom, Gravity.CENTER_VERTICAL, !rtl)
        val endX = if (rtl) paddingLeft else paddingRight
        // The value returned by layoutHorizontalMirrored is added to endX; the sum is the limit
        // the title is kept within.
        val leftButtonsRight = endX + MarginViewGroup.layoutHorizontalMirrored(
                buttonsContainer,
                endX,
                paddingTop,
                paddingBottom,
                Gravity.CENTER_VERTICAL,
                !rtl)

        if (flipboardButton.visibility == View.VISIBLE) {
            // The flipboard button is centered across the full content width, without regard to
            // the side views.
            MarginViewGroup.layoutCentered(flipboardButton, paddingLeft, paddingTop, paddingRight, paddingBottom)
        } else {
            // Center the section title, unless it would run into the buttons container
            val desiredOffset = (paddingRight - paddingLeft - MarginViewGroup.getChildWidth(sectionTitleView)) / 2
            // With content edges 16 and 384 and a 200-pixel title, desiredOffset is (384 - 16 -
            // 200) / 2 = 84. In left-to-right the title is laid out mirrored from min(limit, 384 -
            // 84 = 300), so it centers at 100 to 300 unless the buttons limit is smaller, say 280,
            // which pulls it in. Right-to-left uses max from the left edge instead.
            val sectionTitleLeft = if (rtl) Math.max(leftButtonsRight, paddingLeft + desiredOffset) else Math.min(leftButtonsRight, paddingRight - desiredOffset)
            MarginViewGroup.layoutHorizontalMirrored(sectionTitleView, sectionTitleLeft, paddingTop, paddingBottom, Gravity.CENTER_VERTICAL, !rtl)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The side views are measured first because their widths are the space the centered views
        // may not use. Both centered views are measured, whichever one is visible.
        measureChildView(backButton, widthMeasureSpec, heightMeasureSpec)
        measureChildView(buttonsContainer, widthMeasureSpec, heightMeasureSpec)

        val usedWidth = MarginViewGroup.getChildWidth(backButton) + MarginViewGroup.getChildWidth(buttonsContainer)
        measureChildWithMargins(flipboardButton, widthMeasureSpec, usedWidth, heightMeasureSpec, 0)
        measureChildWithMargins(sectionTitleView, widthMeasureSpec, usedWidth, heightMeasureSpec, 0)

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
    }

    fun setNavFrom(from: String) {
        // Passes the navigation source through to the follow button.
        followButton.from = from
    }
}
