/*
 * A themed Android toolbar that builds its own title text, follow button and busy indicator from
 * XML attributes, can swap in a custom title or a Flipboard logo view, tints menu icons for
 * normal, inverted and tablet-footer styles, and draws an optional divider along its bottom edge.
 * Each constructor that takes attributes first wraps the context in a theme picked from those same
 * attributes, then readAttributes fills the flags, and setupListeners builds navigation, child
 * views and colors in that order. Menu clicks reach the base Toolbar through one dispatcher, which
 * hands them to the menuItemListeners list. setupItemMenu and setupWebMenu rebuild the menu for a
 * feed item or a web page and register handlers for its actions.
 */
package flipboard.gui.actionbar

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat

import com.google.android.gms.ads.MobileAds

import flipboard.activities.SettingsActivity
import flipboard.gui.FLBusyView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.ShareMessages
import flipboard.gui.community.CommunityView
import flipboard.gui.item.ItemDetailView
import flipboard.gui.section.FeedItemMenus
import flipboard.gui.section.SectionLauncher
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FacebookMessengerProxy
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AdUnitUtil
import flipboard.util.ArticleTextFormatter
import flipboard.util.FlipLogger
import flipboard.gui.section.item.ItemContainer
import flipboard.util.NavigationHelper2
import flipboard.util.ImageSaver
import flipboard.util.ReaderViewUtil
import flipboard.util.ShareUtil
import flipboard.util.SocialActions
import flipboard.util.activity

import app.resources.AnimRes
import app.resources.ColorRes
import app.resources.DimenRes
import app.resources.DrawableRes
import app.resources.LayoutRes
import app.resources.MenuRes
import app.resources.ResourceIds
import app.resources.StringResources
import app.resources.StyleRes
import app.resources.StyleableRes
import core.util.ObservableDelegate
import app.toolkit.capitalized
import app.toolkit.colorToDrawable
import app.util.getColorCompat
import app.util.getDrawableCompat
import app.usage.FeedItemUsageLogger

import java.util.ArrayList

/**
 * A variant of Toolbar with built-in accommodations for Flipboard's
 * design requirements.
 */
class FLToolbar : Toolbar {
    /**
     * Shows the back arrow when true; read from attributes and reset by configure, which reruns
     * updateNavigation.
     */
    private var homeEnabled: Boolean = false
    /**
     * When true, updateNavigation replaces the title with a Flipboard logo view and demotes every
     * menu action to the overflow.
     */
    private var showFlipboardLogo: Boolean = false
    /**
     * Selects white icons and text instead of black. Only the constructors and updateColors apply
     * it; setInverted just stores the new value.
     */
    private var inverted: Boolean = false
    /**
     * When true, menu icons are tinted nav_gray, which takes precedence over the inverted flag,
     * and wrapWithTheme picks the tablet footer style.
     */
    private var tabletFooter: Boolean = false
    /**
     * Initial title from attributes; initViews copies it into the title text view, so it has no
     * effect without the title-view flag.
     */
    private var titleText: String? = null
    /**
     * Bit flags read from attributes; the single-context constructor never reads attributes, so it
     * stays 0 and initViews creates no child views.
     */
    private var contentViews: Int = 0
    /**
     * Checked in dispatchDraw on every frame; change it only through setDividerEnabled so the
     * paint color is refreshed and the view redrawn.
     */
    private var dividerEnabled: Boolean = false
    /**
     * Color used by dividerPaint. updateColors swaps in the theme separator color only when the
     * value is -1.
     */
    private var dividerColor: Int = 0
    /**
     * Sent as the "usage_partner_id" extra on the home intent when the logo view is tapped; set by
     * configure.
     */
    internal var usagePartnerId: String? = null
    /**
     * Created by initViews only when bit 2 of contentViews is set; otherwise bindFollowButton and
     * setFollowButtonVisibility do nothing.
     */
    private var followButton: FollowButton? = null
    /**
     * Built lazily by addCommunityView and then kept, so later calls only change its visibility.
     */
    private var communityView: TextView? = null
    // The text view that shows the title text, if created
    private var titleTextView: FLTextView? = null
    // The busy indicator view (if any)
    private var busyView: FLBusyView? = null
    /**
     * A view added by setCustomTitleView or the logo branch of updateNavigation. replaceTitleView
     * removes the previous one before adding the next, so at most one is attached at a time.
     */
    private var customTitleView: View? = null
    /**
     * Set by setDetailView; the reader mode menu handler toggles reader mode on it and does
     * nothing while it is null.
     */
    internal var itemDetailView: ItemDetailView? = null
    /**
     * Whether the user has tapped the reader mode button at least once.
     */
    var isReaderModeTappedAtleastOnce: Boolean = false
    /**
     * Horizontal gap, in pixels, left at both ends of the divider; the container_margin dimension
     * unless the dividerInsets attribute overrides it.
     */
    private var dividerInsets: Int = context.resources.getDimensionPixelSize(DimenRes.container_margin)

    // Listeners for menu item clicks; newer listeners are added at the front
    internal val menuItemListeners = ArrayList<Toolbar.OnMenuItemClickListener>()

    /**
     * Width and height, in pixels, of the busy indicator; read once when initViews builds its
     * layout params.
     */
    private var busyViewSize: Int by ObservableDelegate(BusyViewSizeProvider(this))

    /**
     * Read-only view of the inverted flag, used by the icon color helpers and addHomeButton.
     */
    val isInverted: Boolean
        get() = inverted

    /**
     * The icon view of the reader mode menu item, or null if no such item exists
     *
     * @return Icon view, or null
     */
    val readerModeIconView: View?
        get() = findViewById(readerViewMenuId)

    /**
     * Read-only view of homeEnabled; updateNavigation checks it to decide between the back arrow
     * and no navigation icon.
     */
    val isHomeEnabled: Boolean
        get() = homeEnabled

    /**
     * The title text view, or the custom title view if there is no title text view.
     */
    val titleView: View?
        get() = titleTextView ?: customTitleView

    /**
     * Programmatic construction: no attributes are read and no theme wrapper is applied, so every
     * flag keeps its default and no title, follow button or busy view is created.
     */
    constructor(context: Context) : super(context) {
        // Runs after all property initializers, so dividerPaint and menuItemClickListener already
        // exist when it is called.
        setupListeners()
    }

    /**
     * The theme wrapper must exist before super() runs, so wrapWithTheme reads the inverted and
     * tabletFooter attributes a first time from the raw context.
     */
    constructor(context: Context, attrs: AttributeSet) : super(wrapWithTheme(context, attrs, 0), attrs) {
        // Attributes are read again here to fill the instance fields; setupListeners depends on
        // them, so it has to come after this call.
        readAttributes(attrs)
        setupListeners()
    }

    /**
     * Same sequence as the two-argument constructor, with defStyle passed both to wrapWithTheme
     * and to the base Toolbar.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(wrapWithTheme(context, attrs, defStyle), attrs, defStyle) {
        readAttributes(attrs)
        setupListeners()
    }

    /**
     * Each attribute falls back to the field's current value, so any attribute missing from the
     * XML keeps the default declared above.
     */
    private fun readAttributes(attrs: AttributeSet) {
        val context = context
        // defStyleAttr and defStyleRes are 0 here, so only the XML attributes and the wrapped
        // theme supply values, not the defStyle given to the constructor.
        val a = context.obtainStyledAttributes(attrs, StyleableRes.FLToolbar, 0, 0)
        homeEnabled = a.getBoolean(StyleableRes.FLToolbar_homeEnabled, homeEnabled)
        showFlipboardLogo = a.getBoolean(StyleableRes.FLToolbar_showFlipboardLogo, showFlipboardLogo)
        inverted = a.getBoolean(StyleableRes.FLToolbar_inverted, inverted)
        tabletFooter = a.getBoolean(StyleableRes.FLToolbar_tabletFooter, tabletFooter)
        // getString returns null for a missing attribute; the elvis operator keeps the earlier
        // value in that case.
        titleText = a.getString(StyleableRes.FLToolbar_titleText) ?: titleText
        contentViews = a.getInt(StyleableRes.FLToolbar_contentViews, contentViews)
        // Goes through the setter rather than the field so that the paint color and the redraw are
        // updated together.
        setDividerEnabled(a.getBoolean(StyleableRes.FLToolbar_dividerEnabled, dividerEnabled))
        // Read after setDividerEnabled, so the paint gets this color only when updateColors calls
        // updateDividerPaint again.
        dividerColor = a.getColor(StyleableRes.FLToolbar_dividerColor, dividerColor)
        dividerInsets = a.getDimensionPixelSize(StyleableRes.FLToolbar_dividerInsets, dividerInsets)
        // TypedArray instances are pooled and must be recycled once all values have been read.
        a.recycle()
    }

    /**
     * Must run exactly once per instance, after the attributes are read. A second call would add
     * another copy of the default listener and another set of child views.
     */
    fun setupListeners() {
        // Registers the internal dispatcher; the setOnMenuItemClickListener override below lets
        // only that one object through.
        setOnMenuItemClickListener(menuItemClickListener)
        updateNavigation()
        initViews()
        updateColors()

        // Default handler for home, bug report and debug settings. Registered during construction,
        // so any listener added later sits ahead of it in the list.
        addMenuItemClickListener(Toolbar.OnMenuItemClickListener { i ->
            when (i.itemId) {
                // The same action as the navigation click listener set up by updateNavigation.
                android.R.id.home -> activity.navigateUp()
                ResourceIds.debug_report_bug -> activity.reportIssue(null, null)
                ResourceIds.debug_settings -> activity.startActivity(Intent(activity, SettingsActivity::class.java))
                else -> return@OnMenuItemClickListener false
            }
            // Only reached by the three matched ids; every other id returns false from the else
            // branch.
            true
        })
    }

    /**
     * For example, contentViews = 5 (binary 101) sets bits 1 and 4, so a title view and a busy
     * indicator are created but no follow button.
     */
    private fun initViews() {
        // contentViews flags: 1 = title view, 2 = follow button, 4 = loading indicator
        val createFollowButton = contentViews and 2 == 2
        // The bits are tested separately, so any combination from 0 to 7 is accepted.
        val createTitleView = contentViews and 1 == 1
        val createLoadingIndicator = contentViews and 4 == 4

        // The start content inset is reused below as the top and bottom margin of the busy
        // indicator.
        val defaultInset = contentInsetStart

        // The follow button is pinned to the end edge, vertically centered, with a 12-unit spacing
        // margin at the end.
        if (createFollowButton) {
            val button = FollowButton(activity)
            button.setInverted(inverted)
            val layoutParams = Toolbar.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.END or Gravity.CENTER_VERTICAL)
            layoutParams.marginEnd = resources.getDimensionPixelSize(DimenRes.spacing_12)
            addView(button, layoutParams)
            followButton = button
        }

        if (createLoadingIndicator) {
            val busyIndicator = FLBusyView(activity)
            // Starts hidden; callers get it through loadingIndicator and show it themselves.
            busyIndicator.visibility = View.GONE
            // Gets a fixed id so the spinner can be found by id elsewhere in the view tree.
            busyIndicator.id = ResourceIds.loading_indicator_spinner
            val layoutParams = Toolbar.LayoutParams(busyViewSize, busyViewSize, Gravity.START or Gravity.CENTER_VERTICAL)
            layoutParams.setMargins(0, defaultInset, 0, defaultInset)
            addView(busyIndicator, layoutParams)
            busyView = busyIndicator
        }

        // Built last, so it is the final child and its Gravity.CENTER places it in the middle of
        // the bar.
        if (createTitleView) {
            val textView = FLTextView(context)
            textView.setTextColor(context.getColorCompat(if (inverted) ColorRes.white else ColorRes.true_black))
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(DimenRes.header_title_fltoolbar))
            textView.maxLines = 2
            // isInEditMode is true in the layout editor, where the app singleton that supplies the
            // typeface is not used.
            if (!isInEditMode) {
                textView.typeface = FlipboardManager.instance.defaultTypeface
            }
            // Autosize runs from the min dimension up to the full header title size in 1 px steps,
            // shrinking long titles to fit two lines.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView,
                    resources.getDimensionPixelSize(DimenRes.header_title_fltoolbar_min),
                    resources.getDimensionPixelSize(DimenRes.header_title_fltoolbar),
                    1, TypedValue.COMPLEX_UNIT_PX)
            addView(textView, Toolbar.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER))
            titleTextView = textView
            // Calls the setTitle override, which writes into the text view just assigned above.
            title = titleText
        }
    }

    /**
     * Detaches the current custom title view if any and clears the field; the built-in title text
     * view is left alone.
     */
    private fun removeCustomTitleView() {
        customTitleView?.let { removeView(it) }
        customTitleView = null
    }

    /**
     * Whether this toolbar has a loading indicator.
     */
    private fun hasLoadingIndicator(): Boolean = busyView != null

    /**
     * Retrieve the loading indicator view if the toolbar has one
     */
    val loadingIndicator: FLBusyView?
        get() {
            // Unlike the other accessors this one throws, so callers must know the toolbar was
            // built with the loading-indicator flag and has not had addHomeButton called.
            if (!hasLoadingIndicator()) {
                throw RuntimeException("No FLBusyView in this FLToolbar")
            }
            return busyView
        }

    /**
     * Reads from this toolbar's own title view instead of the base Toolbar title, so the result is
     * null when no title view was created.
     */
    override fun getTitle(): CharSequence? {
        return titleTextView?.text
    }

    /**
     * The base Toolbar's title view is never set; without a title text view the new title is
     * dropped.
     */
    override fun setTitle(title: CharSequence?) {
        titleTextView?.text = title
    }

    /**
     * Resolves the string resource and goes through the CharSequence overload above.
     */
    override fun setTitle(resId: Int) {
        setTitle(resources.getString(resId))
    }

    /**
     * Inflated with attachToRoot false so that replaceTitleView can add it with the shared
     * centered layout params.
     */
    fun setCustomTitleView(layoutResId: Int) {
        val customTitleView = LayoutInflater.from(context).inflate(layoutResId, this, false)
        // The title text view, if present, stays in place; titleView still returns it rather than
        // this custom view.
        replaceTitleView(customTitleView, centerLayoutParams)
    }

    /**
     * Removes the current view if it exists and adds the new title view to the toolbar.
     */
    private fun replaceTitleView(customTitleView: View, params: ViewGroup.LayoutParams) {
        // Removing first keeps only one custom title view attached at a time.
        removeCustomTitleView()
        this.customTitleView = customTitleView
        addView(customTitleView, params)
    }

    /**
     * Called from setupListeners and from configure; rebuilds the navigation icon and, when the
     * logo is enabled, the logo title view.
     */
    private fun updateNavigation() {
        if (isHomeEnabled) {
            val context = context
            // The back arrow is tinted white when inverted, otherwise black; it is rebuilt on
            // every call, so flag changes take effect only through configure.
            navigationIcon = context.getDrawableCompat(DrawableRes.ic_arrow_back)!!
                    .colorToDrawable(if (inverted) Color.WHITE else Color.BLACK)
            setNavigationContentDescription(StringResources.back_button)
            setNavigationOnClickListener {
                activity.navigateUp()
            }
        } else {
            navigationIcon = null
        }

        // The logo view is inflated as a custom title, so it replaces any earlier custom title
        // view.
        if (showFlipboardLogo) {
            val view = LayoutInflater.from(context).inflate(LayoutRes.toolbar_up_to_flipboard, this, false)
            val text = view.findViewById<View>(ResourceIds.toolbar_up_text) as FLTextView
            // The label text comes from ArticleTextFormatter rather than from the layout.
            text.text = ArticleTextFormatter.readMoreLabel(context)
            text.setTextColor(if (inverted) Color.WHITE else Color.BLACK)
            view.setOnClickListener(View.OnClickListener {
                // In briefing-plus mode the tap opens the app with tracking parameters and closes
                // this screen with a pop animation; otherwise it starts the home intent and
                // finishes.
                if (FlipboardManager.instance.isBriefingPlus()) {
                    NavigationHelper2.openApp(context, "single_item_back", "briefing_plus_read_more_on_flipboard")
                    val activity = activity
                    activity.overridePendingTransition(AnimRes.stack_pop, AnimRes.slide_out_to_end)
                    activity.finish()
                } else {
                    // The partner id rides along as an extra so the home screen can attribute the
                    // visit.
                    val intent = activity.createHomeIntent("single_item_back")
                    intent.putExtra("usage_partner_id", usagePartnerId)
                    val activityUtils1 = activity
                    activityUtils1.startAndFinish(intent)
                }
            })
            replaceTitleView(view, Toolbar.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER))
            // With the logo shown, the like item is removed and every remaining action is moved to
            // the overflow menu.
            clearMenuActions()
        } else {
            // Clears the base Toolbar logo. A logo view added earlier as a custom title is not
            // removed here.
            logo = null
        }
    }

    /**
     * Runs during construction only; setInverted does not call it.
     */
    private fun updateColors() {
        followButton?.setInverted(inverted)
        titleTextView?.setTextColor(context.getColorCompat(if (inverted) ColorRes.white else ColorRes.true_black))
        // -1 is treated as a marker meaning use the theme default. The field starts at 0 and is
        // only replaced when the attribute supplies -1.
        if (dividerColor == -0x1) {
            dividerColor = getDefaultDividerColor()
        }

        // The paint is refreshed only when the divider is on; setDividerEnabled refreshes it
        // whenever the divider is turned on later.
        if (dividerEnabled) {
            updateDividerPaint()
        }
    }


    /**
     * Reads the menu size after the like item is removed, so the loop covers exactly the remaining
     * items, for example indexes 0 to 3 for four items.
     */
    private fun clearMenuActions() {
        val menu = menu
        menu.removeItem(likeMenuId)
        val menuSize = menu.size()
        // An empty menu gives the range 0..-1, so the loop body never runs.
        for (i in 0..menuSize - 1) {
            menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
    }

    /**
     * Picks the inverted or regular separator color from the current inverted flag.
     */
    private fun getDefaultDividerColor() = context.getColorCompat(
            if (inverted) ColorRes.separator_inverted else ColorRes.separator)

    /**
     * Promotes the reader mode item to the action bar when there is room and enables it; does
     * nothing if setupItemMenu removed the item.
     */
    fun showReaderModeMenuItem() {
        val readerViewMenuItem = menu.findItem(readerViewMenuId)
        if (readerViewMenuItem != null) {
            readerViewMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            readerViewMenuItem.isEnabled = true
        }
    }

    /**
     * Passing 0 (no autosize) turns off the uniform autosizing set up in initViews, so the title
     * keeps its current text size.
     */
    fun resetTitleSize() {
        titleTextView?.let {
            TextViewCompat.setAutoSizeTextTypeWithDefaults(it, 0)
        }
    }

    /**
     * Only hides the view; addCommunityView shows it again without building a new one.
     */
    fun hideCommunityView() {
        communityView?.visibility = View.GONE
    }

    /**
     * Tints every icon except the flip compose icon and a checked like icon, which keeps the brand
     * red given by getLikeIcon.
     */
    fun tintMenuIcons() {
        val menu = menu
        val size = menu.size()
        for (i in 0..size - 1) {
            val item = menu.getItem(i)
            // && binds tighter than ||, so a like item is skipped only while it is checked.
            if (item.itemId == flipComposeMenuId || item.itemId == likeMenuId && item.isChecked) {
                continue
            }
            val drawable = item.icon
            if (drawable != null) {
                // Precedence: tablet footer nav_gray first, then white when inverted, else black.
                val color = if (tabletFooter) context.getColorCompat(ColorRes.nav_gray) else if (isInverted) Color.WHITE else Color.BLACK
                // The result of colorToDrawable is assigned back, replacing the item's icon with
                // the tinted drawable.
                item.icon = drawable.colorToDrawable(color)
            }
        }
    }

    /**
     * Every menu inflated through this toolbar, including the ad debug menu, is tinted right away.
     */
    override fun inflateMenu(resId: Int) {
        super.inflateMenu(resId)
        tintMenuIcons()
    }

    /**
     * Pass menu item click events to the listeners
     */
    private val menuItemClickListener: Toolbar.OnMenuItemClickListener = MenuItemClickDispatcher(this)

    /**
     * Stores the flag only; colors, navigation and icons already applied are not redone.
     */
    fun setInverted(inverted: Boolean) {
        this.inverted = inverted
    }

    /**
     * Any listener other than the internal dispatcher is silently ignored; outside handlers must
     * go through addMenuItemClickListener.
     */
    override fun setOnMenuItemClickListener(listener: Toolbar.OnMenuItemClickListener) {
        if (listener == menuItemClickListener) {
            super.setOnMenuItemClickListener(listener)
        }
    }

    /**
     * Takes a View visibility constant; does nothing if no follow button was created.
     */
    fun setFollowButtonVisibility(visibility: Int) {
        if (followButton != null) {
            followButton!!.visibility = visibility
        }
    }

    /**
     * Written as explicit methods so that setting the flag also refreshes the paint.
     */
    fun getDividerEnabled(): Boolean {
        return dividerEnabled
    }

    /**
     * Also called from readAttributes, before updateColors has replaced a -1 divider color.
     */
    fun setDividerEnabled(dividerEnabled: Boolean) {
        this.dividerEnabled = dividerEnabled
        updateDividerPaint()
    }

    /**
     * Initialized before any constructor body, so readAttributes can already call
     * updateDividerPaint.
     */
    private val dividerPaint = Paint()

    /**
     * invalidate schedules a redraw so dispatchDraw paints the divider with the new color.
     */
    private fun updateDividerPaint() {
        dividerPaint.color = dividerColor
        invalidate()
    }


    /**
     * The divider is drawn after the children, so it sits on top of them.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (dividerEnabled) {
            val width = width
            val height = height
            // With height 56, paddingBottom 0, scrollY 0 and a divider height of 1, y is 55 and
            // the rectangle covers rows 55 to 56.
            val y = scrollY + height - paddingBottom - dividerHeight.toFloat()

            // Scroll offsets keep the rectangle in the visible area; the insets trim both ends. A
            // width of 400 and insets of 16 give x from 16 to 384.
            canvas.drawRect((scrollX + dividerInsets).toFloat(),
                    y,
                    (width + scrollX - dividerInsets).toFloat(),
                    y + dividerHeight,
                    dividerPaint)
        }
    }

    /**
     * Sets the navigation flags and partner id together, then rebuilds the navigation in one pass.
     */
    fun configure(showHomeButton: Boolean, showLogoWhenHomeButtonHidden: Boolean, partnerId: String?) {
        homeEnabled = showHomeButton
        showFlipboardLogo = showLogoWhenHomeButtonHidden
        usagePartnerId = partnerId
        updateNavigation()
    }

    /**
     * Added to group 0 with order 0 and no icon, so no tint is applied.
     */
    fun addMenuItem(id: Int, title: CharSequence): MenuItem {
        return menu.add(0, id, 0, title)
    }

    /**
     * Acts only when the visibility actually changes, so calling it again with the same value
     * leaves the icon alone.
     */
    fun setMenuItemVisible(id: Int, visible: Boolean) {
        val item = menu.findItem(id)
        if (item != null && item.isVisible != visible) {
            item.isVisible = visible
            if (visible) {
                // tint newly visible icons
                val drawable = item.icon
                // Same exclusions and color order as tintMenuIcons, applied only to the item being
                // shown.
                if (item.itemId != flipComposeMenuId && !(item.itemId == likeMenuId && item.isChecked) && drawable != null) {
                    val color = if (tabletFooter) context.getColorCompat(ColorRes.nav_gray) else if (inverted) Color.WHITE else Color.BLACK
                    item.icon = drawable.colorToDrawable(color)
                }
            }
        }
    }

    /**
     * The third argument is passed as-is to setShowAsAction, so it takes a MenuItem SHOW_AS_ACTION
     * constant; the visibility change then goes through setMenuItemVisible.
     */
    fun setMenuItemVisibility(id: Int, visible: Boolean, showInOverflow: Int) {
        val item = menu.findItem(id)
        item?.setShowAsAction(showInOverflow)
        setMenuItemVisible(id, visible)
    }

    /**
     * A missing id is ignored through the safe call.
     */
    fun setMenuItemTitle(id: Int, title: String) {
        val item = menu.findItem(id)
        item?.title = title
    }

    /**
     * Adds the ad debug item only when the section's ad hints resolve to an ad unit id and the
     * debug preference is on. With a null section, adUnit and id are null and nothing happens.
     */
    fun addAdDebugMenu(section: Section? = null) {
        val adUnit = section?.meta?.adHints?.let { AdUnitUtil.getAdUnit(it) }
        val id = adUnit?.unit_id
        if (id != null && FlipboardManager.instance.sharedPreferences.getBoolean("pref_key_enable_dfp_debug_menu_in_toolbar", false)) {
            // Goes through the inflateMenu override, so the new item is tinted like the rest.
            inflateMenu(MenuRes.dfp_debug_menu)
            addMenuItemClickListener(Toolbar.OnMenuItemClickListener {
                if (it.itemId == ResourceIds.dfp_debug_menu) {
                    // The ad SDK is initialized just before opening its debug menu for this unit
                    // id.
                    MobileAds.initialize(activity)
                    MobileAds.openDebugMenu(activity, id)
                    true
                } else {
                    false
                }
            })
        }
    }

    /**
     * Shows the reader mode item before keeping the view that its handler will toggle.
     */
    fun setDetailView(detailView: ItemDetailView) {
        showReaderModeMenuItem()
        itemDetailView = detailView
    }

    fun setupWebMenu(webDetailView: ItemDetailView, section: Section?, navFrom: String) {
        // Clears the menu before inflating so items from an earlier setup are not duplicated;
        // listeners added earlier stay in menuItemListeners.
        this.menu.clear()
        val activityUtils = activity
        activityUtils.menuInflater.inflate(MenuRes.url_actions, this.menu)
        addAdDebugMenu()

        addMenuItemClickListener(Toolbar.OnMenuItemClickListener { menuItem ->
            if (menuItem.itemId == flipMenuId) {
                SocialActions.flipUrl(activity, webDetailView.currentUrl, section)
                return@OnMenuItemClickListener true
            }
            if (menuItem.itemId == shareSystemMenuId) {
                // A bare FeedItem holding only the current URL is built so the generic share flow
                // can share the page.
                val sharedItem = FeedItem()
                sharedItem.sourceURL = webDetailView.currentUrl
                SocialActions.shareItem(activity, sharedItem, null, navFrom)
                return@OnMenuItemClickListener true
            }
            return@OnMenuItemClickListener false
        })
        tintMenuIcons()
    }

    /**
     * Checked wins over every style, then tablet footer gray, then white when inverted, else
     * black.
     */
    private fun getIconColor(checked: Boolean): Int {
        return if (checked) context.getColorCompat(ColorRes.brand_red) else if (tabletFooter) context.getColorCompat(ColorRes.nav_gray) else if (isInverted) Color.WHITE else Color.BLACK
    }

    fun getLikeIcon(service: ConfigService, checked: Boolean): Drawable {
        val color = getIconColor(checked)
        // mutate gives this icon its own drawable state, so tinting it does not change other uses
        // of the same resource.
        val icon = ResourcesCompat.getDrawable(resources, ShareUtil.getLikeActionBarIcon(service, checked), null)!!.mutate()
        icon.colorToDrawable(color)
        return icon
    }

    /**
     * Adds a custom `OnMenuItemClickListener` to the action bar.
     *
     * @param listener The listener.
     */
    fun addMenuItemClickListener(listener: Toolbar.OnMenuItemClickListener) {
        // Inserting at index 0 puts the newest listener first in the list.
        menuItemListeners.add(0, listener)
    }

    /**
     * Shows a home button for straight-to-stream mode.
     *
     * @param originSection
     * @param navFrom
     * @param titleOverride Allows the home button's text to differ from the section's title
     */
    fun addHomeButton(originSection: Section, navFrom: String, titleOverride: String?) {
        // The inverted layout is picked to match this toolbar's color scheme.
        val layoutId = if (isInverted)
            LayoutRes.actionbar_home_button_sstream_inverted
        else
            LayoutRes.actionbar_home_button_sstream

        val button = (activity.layoutInflater.inflate(layoutId, this, false) as Button).apply {
            maxLines = 1
            // Autosizes the label between 11 and 14 dp in 1 dp steps, on a single line.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 11, 14, 1, TypedValue.COMPLEX_UNIT_DIP)
            text = titleOverride ?: originSection.displayTitle
            // Keeps the layout's side padding but drops top and bottom padding so the text fits
            // the bar height.
            setPadding(paddingLeft, 0, paddingRight, 0)
        }
        // Inserted at index 0 so it comes before the other children and sits at the start edge.
        addView(button, 0, Toolbar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.START or Gravity.CENTER_VERTICAL))

        // The same listener is used for the button and the navigation icon: launch the origin
        // section, play the switch-app animation and finish the current activity.
        val listener = View.OnClickListener {
            SectionLauncher.of(originSection).launch(context, navFrom, null, null, false, LaunchExtrasSetter)
            val activity = activity
            activity.overridePendingTransition(AnimRes.switch_app_in, AnimRes.switch_app_out)
            activity.finish()
        }
        button.setOnClickListener(listener)
        setNavigationOnClickListener(listener)
        // The busy indicator is removed along with its reference, so loadingIndicator throws from
        // now on.
        if (hasLoadingIndicator()) {
            removeView(busyView)
            busyView = null
        }
    }

    /**
     * Binds the follow button (if any) to the section and makes it visible.
     *
     * @param section The section which the button is associated with
     * @param navFrom A value that can be used in analytics to determine from where this subscribe button was triggered
     */
    fun bindFollowButton(section: Section, navFrom: String) {
        // Without a follow button built by initViews this does nothing.
        if (followButton != null) {
            val followButton = followButton!!
            followButton.setSection(section)
            followButton.setFeedId(section.remoteId)
            followButton.from = navFrom
            // The button is created hidden by neither this class nor initViews, but this call
            // always makes it visible.
            followButton.visibility = View.VISIBLE
        }
    }

    /**
     * Adds the community view if it is not there yet and makes it visible.
     */
    fun addCommunityView(section: Section, navFrom: String) {
        // Built only on the first call; later calls with a different section keep the first view.
        if (communityView == null) {
            communityView = CommunityView(activity, section, navFrom)
                    .build()
            val flags =
                    if (ShareUtil.isRtl())
                        Gravity.END or Gravity.CENTER_VERTICAL
                    else Gravity.START or Gravity.CENTER_VERTICAL
            val communityViewParams = Toolbar.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, flags)
            addView(communityView, communityViewParams)
        }
        if (communityView != null) {
            communityView!!.visibility = View.VISIBLE
        }
    }

    /**
     * Rebuilds the whole menu for one feed item: inflates the social actions, removes each item
     * whose conditions fail, registers one click handler for all of them and tints the rest.
     * Listeners from earlier calls stay in menuItemListeners.
     */
    fun setupItemMenu(
            section: Section,
            item: FeedItem,
            isDetailView: Boolean,
            canComment: Boolean,
            rootItem: FeedItem,
            navFrom: String,
            hasOverflow: Boolean
    ) {
        val service = FlipboardManager.instance.getConfigService("flipboard")
        val updateLikeIcon = LikeIconUpdater(this, service)
        val socialActionsVisible: Boolean = FlipboardManager.instance.user.hasSocialActions()

        // Share and like items need both the user's social actions and the detail view; in a card
        // context they are removed.
        val allowSocialActions = socialActionsVisible && isDetailView

        val menu = this.menu
        menu.clear()

        val flipboardUtils = activity
        flipboardUtils.menuInflater.inflate(MenuRes.social_actions, menu)

        // The share item is retitled and given an icon for the service; if sharing is not allowed
        // it is removed.
        if (allowSocialActions && rootItem.canShare(service)) {
            val shareMenuItem = menu.findItem(shareSocialMenuId)
            shareMenuItem.setTitle(service.singularShareItemString().capitalized())
                    .setIcon(ShareUtil.getShareActionBarIcon(service))
        } else {
            menu.removeItem(shareSocialMenuId)
        }

        // The system share item needs a shareable link; when Messenger is available its icon
        // switches to Messenger and its handler shares through Messenger instead.
        if (!rootItem.canShareLink) {
            menu.removeItem(shareSystemMenuId)
        } else if (FacebookMessengerProxy.isAvailable) {
            val shareSystemItem = menu.findItem(shareSystemMenuId)
            shareSystemItem?.setIcon(DrawableRes.actionbar_facebook_messenger)
        }

        val itemForFlipboardLike = item.itemForFlipboardLike
        val meAuthor = !FlipboardManager.instance.user.isLikeDisabled()
        // The like item needs social actions, a likeable item and likes not disabled for the user;
        // its checked state and red or plain icon follow the current liked state.
        if (allowSocialActions && itemForFlipboardLike != null && meAuthor) {
            val isLiked = itemForFlipboardLike.isLiked

            menu.findItem(likeMenuId)
                    .setTitle(ShareMessages.getLikeText(activity, service).capitalized())
                    .setIcon(getLikeIcon(service, isLiked))
                    .apply { isChecked = isLiked }
            // The attach listener gives updateLikeIcon access to the liked item while this toolbar
            // is attached to a window.
            addOnAttachStateChangeListener(ObserverAttachListener(itemForFlipboardLike, updateLikeIcon))
        } else {
            menu.removeItem(likeMenuId)
        }
        // Comments need both a repliable primary item and the caller's canComment flag.
        if (item.getPrimaryItem().canReply && canComment)
            menu.findItem(commentMenuId).setIcon(ShareUtil.getReplyActionBarIcon(service))
        else
            menu.removeItem(commentMenuId)

        if (ReaderViewUtil.isReaderViewAvailable()) {
            menu.findItem(readerViewMenuId).setIcon(DrawableRes.ic_icon_reader_default)
        } else {
            menu.removeItem(readerViewMenuId)
        }

        if (rootItem.canShareLink) {
            menu.findItem(flipMenuId).apply {
                title = resources.getString(StringResources.flip_button).capitalized()
            }
        } else {
            menu.removeItem(flipMenuId)
        }
        if (!ItemContainer.canSaveImage(rootItem))
            menu.removeItem(saveImageMenuId)
        // The first of the item's urls wins over sourceURL; the view-on-web item is removed when
        // neither gives a non-blank value.
        val sourceUrl = rootItem.urls?.firstOrNull() ?: rootItem.sourceURL
        if (sourceUrl.isNullOrBlank()) {
            menu.removeItem(viewOnWebMenuId)
        }
        // Mark unread is kept only when the item can be read, can be unread and is currently read;
        // any false removes it.
        if (!(rootItem.canRead && rootItem.canUnread && rootItem.isRead)) {
            menu.removeItem(markUnreadMenuId)
        }
        if (!hasOverflow) {
            menu.removeItem(reportMenuId)
        }
        // For example, with hasOverflow true, canMute false and a logged-out user, show less is
        // removed; logging in on a special feed would keep it.
        if (!hasOverflow || !(rootItem.canMute || (FlipboardManager.instance.user.isLoggedIn && section.isSpecialFeed))) {
            menu.removeItem(showLessMenuId)
        }
        addAdDebugMenu(section)
        // Returns true for every handled id and false otherwise, so ids not handled here fall
        // through to the next listener.
        addMenuItemClickListener(Toolbar.OnMenuItemClickListener {
            when (it.itemId) {
                shareSocialMenuId -> {
                    SocialActions.shareToService(activity, section, rootItem, navFrom)
                }
                shareSystemMenuId -> {
                    if (FacebookMessengerProxy.isAvailable) {
                        FacebookMessengerProxy.share(section, rootItem)
                    } else {
                        SocialActions.shareItem(activity, rootItem, section, navFrom)
                    }
                }
                likeMenuId -> {
                    // A null liked item makes this a no-op, matching the case where the like item
                    // was removed.
                    itemForFlipboardLike?.let {
                        SocialActions.toggleLike(activity, section, rootItem, it, navFrom)
                    }
                }
                commentMenuId -> {
                    SocialActions.openComments(item, section, activity, "detail_button", false)
                }
                flipMenuId -> {
                    val author = rootItem.authorSectionLink ?: rootItem.topicSectionLink
                    // The author section link is preferred, then the topic link; the nav label is
                    // "detail" or "social_card" depending on isDetailView.
                    SocialActions.flipOrOpenItem(activity, activity.rootView, section, rootItem, if (isDetailView) "detail" else "social_card", author?.title, null)
                }
                readerViewMenuId -> {
                    // Set before the null check, so the flag records the tap even with no detail
                    // view attached.
                    isReaderModeTappedAtleastOnce = true
                    // The usage event is sent only when a detail view exists to toggle.
                    itemDetailView?.let {
                        it.toggleReaderMode()
                        FeedItemUsageLogger.createUsageEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.tap_action, section, item, item.service)
                                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reader_mode)
                                .submit()
                    }
                }
                saveImageMenuId -> {
                    ImageSaver.save(activity, rootItem, section)
                }
                viewOnWebMenuId -> {
                    SocialActions.openSourceUrl(activity, rootItem)
                    FeedItemUsageLogger.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_view_on_web, section, rootItem, rootItem.service)
                            .set(UsageEvent.CommonEventData.nav_from, navFrom)
                            .submit()
                }
                showLessMenuId -> {
                    val reasonText = FeedItemMenus.buildReasonText(activity, rootItem, section, navFrom)
                    FeedItemMenus.showLessAction(activity, rootItem, section, reasonText, navFrom)
                    FeedItemUsageLogger.createUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_show_less, section, rootItem, null)
                            .submit()
                }
                reportMenuId -> {
                    FeedItemMenus.showReportMenu(activity, rootItem, section, navFrom)
                }
                markUnreadMenuId -> {
                    // The local flag is cleared before the server call and is not restored in
                    // onError; both callbacks only log.
                    rootItem.isRead = false
                    FlipboardManager.instance.flapClient.markItemsUnread(FlipboardManager.instance.user, section.remoteId, listOf(rootItem), object : FlapClient.Callback<Map<String, Any>> {
                        override fun onSuccess(data: Map<String, Any>) {
                            val log = FlipLogger.MAIN
                            if (log.isEnabled) {
                                // For the MAIN logger the tag is the base tag alone; other loggers
                                // append their name.
                                Log.i(if (log == FlipLogger.MAIN) FlipLogger.getTag() else FlipLogger.getTag() + ": " + log.name,
                                        "successfully mark unread item: " + rootItem.id)
                            }
                        }

                        override fun onError(errorMessage: String) {
                            val log = FlipLogger.MAIN
                            if (log.isEnabled) {
                                Log.w(if (log == FlipLogger.MAIN) FlipLogger.getTag() else FlipLogger.getTag() + ": " + log.name,
                                        "failed to mark unread item: " + rootItem.id)
                            }
                        }
                    })
                }
                else -> {
                    return@OnMenuItemClickListener false
                }
            }
            return@OnMenuItemClickListener true
        })
        // Tints after all removals and icon changes so that only the remaining icons are
        // recolored.
        tintMenuIcons()
        // With the logo shown, the like item is removed again and every action demoted to the
        // overflow.
        if (showFlipboardLogo) {
            clearMenuActions()
        }
    }

    /**
     * Intentionally empty: the title text view is styled in initViews, so base Toolbar text
     * appearances are ignored.
     */
    override fun setTitleTextAppearance(context: Context, resId: Int) {
    }

    override fun setSubtitleTextAppearance(context: Context, resId: Int) {
    }

    /**
     * Always null; subtitles are not supported, and the setters below discard their input.
     */
    override fun getSubtitle(): CharSequence? {
        return null
    }

    override fun setSubtitle(resId: Int) {
    }

    override fun setSubtitle(subtitle: CharSequence) {
    }

    override fun setSubtitleTextColor(color: Int) {
    }

    /**
     * The menu item ids are shared by every toolbar so outside code can refer to them.
     */
    companion object {

        val likeMenuId: Int = ResourceIds.menu_like
        val commentMenuId: Int = ResourceIds.menu_comment
        val shareSocialMenuId: Int = ResourceIds.menu_share_social
        val shareSystemMenuId: Int = ResourceIds.menu_share_system
        val flipMenuId: Int = ResourceIds.menu_flip

        val readerViewMenuId: Int = ResourceIds.menu_reader_view_mode

        @JvmField
        val saveImageMenuId: Int = ResourceIds.menu_save_image

        val viewOnWebMenuId: Int = ResourceIds.menu_view_on_web

        val showLessMenuId: Int = ResourceIds.menu_show_less_like_this

        val reportMenuId: Int = ResourceIds.menu_report

        val markUnreadMenuId: Int = ResourceIds.menu_mark_unread

        /**
         * Private because it is only used to skip the flip compose icon when tinting.
         */
        private val flipComposeMenuId: Int = ResourceIds.menu_flip_compose

        // Height of the divider line, in pixels
        private var dividerHeight = 1

        /**
         * One params instance held in the companion and shared by every setCustomTitleView call:
         * full height, content width, centered.
         */
        private val centerLayoutParams = Toolbar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER)

        /**
         * Picks the toolbar style from the XML before the view exists: the tablet footer style
         * wins over the inverted flag, and the regular style is used when both are false.
         */
        private fun wrapWithTheme(context: Context, attrs: AttributeSet, defStyleAttr: Int): Context {
            // Uses defStyleAttr so that a default style can also supply the inverted and
            // tablet-footer values.
            val a = context.obtainStyledAttributes(attrs, StyleableRes.FLToolbar, defStyleAttr, 0)
            val inverted = a.getBoolean(StyleableRes.FLToolbar_inverted, false)
            val isTabletFooter = a.getBoolean(StyleableRes.FLToolbar_tabletFooter, false)
            a.recycle()
            val styleId: Int
            if (isTabletFooter) {
                styleId = StyleRes.FLToolbar_TabletFooter
            } else {
                styleId = if (inverted) StyleRes.FLToolbar_Inverted else StyleRes.FLToolbar_Regular
            }
            // The wrapper layers the chosen style over the caller's theme, so theme attributes
            // resolved by the toolbar come from that style.
            return ContextThemeWrapper(context, styleId)
        }
    }
}
