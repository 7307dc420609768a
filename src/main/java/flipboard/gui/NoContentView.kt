/*
 * Shows a placeholder in a section feed when it has no items, picking its message, subtitle, busy
 * indicator and action button from connectivity, loading state and the section's type or contents.
 * The view meets the section item contract but holds no feed item, and bind ignores its arguments.
 * Callers must assign section themselves before setLoading reaches the online, not-loading cases.
 * setLoading looks up its children on each call and applies the first matching case, wiring the
 * button to find-friends, the mute screen or the magazine viewer.
 */
package flipboard.gui

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.resources.R
import flipboard.activities.FlipboardActivity
import flipboard.activities.MuteActivity
import flipboard.gui.board.logMagazineViewTap
import flipboard.gui.board.openMagazineView
import flipboard.gui.section.GroupMagazineInvites
import flipboard.gui.section.item.SectionItemView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionRefresher
import flipboard.util.ActivityUtils
import flipboard.util.NavigationHelper

/**
 * View shown in a section when there is no content.
 */
class NoContentView : LinearLayout, SectionItemView {

    /**
     * Read only in the online, not-loading branch of setLoading; reading it there before
     * assignment throws.
     */
    lateinit var section: Section

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Empty, so the section passed here is not stored in the section field.
     */
    override fun bind(section: Section, item: FeedItem) {
    }

    override fun getView(): View {
        return this
    }

    fun setOnButtonClickListener(which: Int, listener: OnClickListener) {
    }

    /**
     * The view stands for no feed item, so the result is always null.
     */
    override fun getItem(): Nothing? {
        return null
    }

    fun isExpanded(): Boolean {
        return false
    }

    fun isItemHidden(ratio: Int): Boolean {
        return false
    }

    fun setLoading(isLoading: Boolean) {
        // The inflated layout must supply these four ids with these view types.
        val textMessage: TextView = findViewById(R.id.no_content_text)
        val subtitle: TextView = findViewById(R.id.no_content_subtitle)
        val busy: View = findViewById(R.id.no_content_busy)
        val actionButton: FLButton = findViewById(R.id.no_content_button)
        when {
            // Offline wins over loading. Only the text and busy indicator change, so the subtitle
            // and button keep whatever an earlier call left.
            !FlipboardManager.instance.networkManager.isConnected -> {
                textMessage.setText(R.string.network_not_available)
                busy.visibility = View.GONE
            }
            // The button's visibility is left as it was.
            isLoading -> {
                textMessage.setText(R.string.loading)
                subtitle.visibility = View.GONE
                busy.visibility = View.VISIBLE
            }
            else -> {
                // Cases are tried in order. For example, a magazine section with hidden items
                // shows the muted-sources message, not the magazine one.
                when {
                    section.feedType == "sharedWithYou" -> {
                        textMessage.setText(R.string.no_shared_articles_title)
                        // The subtitle is not touched in this case.
                        actionButton.visibility = View.GONE
                    }
                    section.feedType == "flipsByFriends" -> {
                        textMessage.setText(R.string.flip_feed_empty_placeholder)
                        subtitle.visibility = View.GONE
                        actionButton.visibility = View.VISIBLE
                        actionButton.setText(R.string.find_people_to_follow_button)
                        actionButton.setOnClickListener {
                            NavigationHelper.openFindFriends(context, FlipboardManager.instance.user.uid, "flip_feed")
                        }
                    }
                    section.hasUnpickedItems() -> {
                        textMessage.setText(R.string.hidden_items_alert_title)
                        // The dimension is already in pixels, so setting it in pixel units avoids
                        // scaling it again.
                        textMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.no_content_title_text_size_small))
                        subtitle.visibility = View.VISIBLE
                        subtitle.setText(R.string.hidden_items_message)
                        actionButton.visibility = View.VISIBLE
                        actionButton.setText(R.string.manage_muted_sources_button)
                        // On click, the view's context must be a FlipboardActivity for this cast
                        // to succeed. The mute screen is started with request code 4.
                        actionButton.setOnClickListener {
                            (context as FlipboardActivity).startForResult(
                                    Intent(context, MuteActivity::class.java),
                                    4,
                                    object : flipboard.activities.BaseActivity.ActivityResultListener {
                                        override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
                                            // Refreshes whatever the result code is, so changes to
                                            // muted sources show on return.
                                            SectionRefresher.refresh(section, false)
                                        }
                                    }
                            )
                        }
                    }
                    // Only for magazines found in the user's magazine list by matching remote id.
                    section.isMagazine && FlipboardManager.instance.user.allMagazines.any { it.remoteid == section.remoteId } -> {
                        textMessage.setText(R.string.magazine_empty_state_title)
                        textMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.no_content_title_text_size_small))
                        subtitle.visibility = View.VISIBLE
                        subtitle.setText(R.string.magazine_empty_state_description)
                        actionButton.visibility = View.VISIBLE
                        actionButton.setText(R.string.view)
                        actionButton.setOnClickListener {
                            val activity = ActivityUtils.getActivity(this@NoContentView)
                            openMagazineView(activity, section)
                            logMagazineViewTap(section)
                            // After the magazine opens, its id is dropped from the group magazine
                            // invite prompts.
                            GroupMagazineInvites.removeRemoteIdFromPrompts(section.remoteId)
                        }
                    }
                    else -> {
                        // apply returns the non-null text, so the fallback below runs only when no
                        // text is given.
                        section.getNoItemsText2()?.apply {
                            textMessage.setText(this)
                            actionButton.visibility = View.GONE
                            subtitle.visibility = View.GONE
                        } ?: run {
                            textMessage.setText(R.string.toc_no_items_error_msg)
                            actionButton.visibility = View.GONE
                            subtitle.visibility = View.GONE
                        }
                    }
                }

                // Every online, not-loading case ends with the busy indicator hidden.
                busy.visibility = View.GONE
            }
        }
    }
}
