/*
 * Supplies a fixed two-page first-launch pager: a cover page with sign-in and logo links, and a
 * category page with a done button, terms text and a grid of sections. Both views are inflated
 * once in init and reused. instantiateItem attaches the view for a position and destroyItem
 * detaches that same view. Each view serves as its own page key, so isViewFromObject matches by
 * identity. All clicks go to listeners supplied by the caller, and setDoneEnabled lets the caller
 * gate the done button.
 */
package flipboard.gui.firstrun

import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.resources.ResourceIds
import flipboard.activities.BaseActivity
import flipboard.flip.FlipListener
import flipboard.gui.FLButton
import flipboard.gui.FLTextView
import flipboard.gui.section.FollowerCountFormatter
import flipboard.model.ConfigFirstLaunch
import flipboard.service.FlipboardManager

class CoverPagerAdapter(
    activity: BaseActivity,
    configFirstLaunch: ConfigFirstLaunch,
    loginClicked: View.OnClickListener,
    onDoneClickListener: View.OnClickListener,
    onTileClickListener: View.OnClickListener,
    onLogoClickListener: View.OnClickListener
) : FlipListener() {

    private val pageCount: Int
    private val coverView: View
    private val categoryView: View
    private val doneButton: FLButton

    init {
        // COVER
        coverView = View.inflate(activity, app.resources.LayoutRes.first_launch_cover_categories, null)
        // underline sign in
        coverView.findViewById<TextView>(ResourceIds.first_launch_cover_sign_in)?.apply {
            // Or-ing the flag keeps whatever paint flags the TextView already had and adds the
            // underline.
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }
        // login click
        coverView.findViewById<View>(ResourceIds.first_launch_cover_swipe_or_sign_in).setOnClickListener(loginClicked)
        // flip board logo click
        coverView.findViewById<View>(ResourceIds.first_launch_flipboard_logo).setOnClickListener(onLogoClickListener)

        // CATEGORIES
        categoryView = View.inflate(activity, app.resources.LayoutRes.first_run_pick_categories, null)

        doneButton = categoryView.findViewById(ResourceIds.first_run_done_button)
        val grid = categoryView.findViewById<SelectCategoriesGrid>(ResourceIds.first_run_categories_grid)

        // setup done button
        doneButton.setOnClickListener(onDoneClickListener)

        // When another first-run step follows, the button reads Next instead of its layout text;
        // it is made visible in either case.
        if (FlipboardManager.instance.hasNextFirstRunStep()) {
            // change done button text to Next
            doneButton.setText(app.resources.StringResources.next_button)
        }
        doneButton.setVisibility(View.VISIBLE)



        // setup terms text
        categoryView.findViewById<FLTextView>(ResourceIds.first_run_terms).apply {
            setVisibility(View.VISIBLE)
            FollowerCountFormatter.setupTermsText(this, "firstlaunch")
        }

        // categories grid
        val set = FlipboardManager.instance.selectedFirstRunSections()
        // Each offered section becomes one tile, preselected when the manager's selected set
        // already contains it; all tiles share onTileClickListener.
        for (section in configFirstLaunch.SectionsToChooseFrom) {
            grid.addSection(section, set.contains(section), onTileClickListener)
        }

        // Matches the two positions index_cover and index_categories.
        pageCount = 2
    }

    fun setDoneEnabled(enabled: Boolean) {
        doneButton.setEnabled(enabled)
    }

    companion object {
        const val index_cover = 0
        const val index_categories = 1
    }

    override fun getCount(): Int {
        return pageCount
    }

    /**
     * Returns the cached view itself as the page object; any position other than 0 or 1 throws.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view: View
        when (position) {
            index_cover -> {
                view = coverView
            }
            index_categories -> {
                view = categoryView
            }
            else -> {
                throw IllegalArgumentException("Index out of range: $position")
            }
        }
        container.addView(view)
        return view
    }

    /**
     * Removes the cached view rather than the passed object, so the view stays alive and is
     * re-added if the pager instantiates that position again.
     */
    override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
        when (position) {
            index_cover -> {
                container.removeView(coverView)
            }
            index_categories -> {
                container.removeView(categoryView)
            }
            else -> {
                throw IllegalArgumentException("Index out of range: $position")
            }
        }
    }

    override fun isViewFromObject(view: View, any: Any): Boolean {
        return view === any
    }
}
