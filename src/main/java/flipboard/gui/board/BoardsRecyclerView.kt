/*
 * Shows a vertical list that mixes group headers with boards: a HeaderInfo entry becomes a header
 * row, and any other TopicInfo becomes a board row. setBoards replaces the single boards list, and
 * the inner adapter and its view holders all read from that list. Each board row stores its
 * TopicInfo in the view tag, so a tap can pass it to onBoardClick. Title colours and subtitle text
 * depend on whether an entry is a related search result, a custom board or a plain topic.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.resources.ColorRes
import app.resources.DimenRes
import app.resources.LayoutRes
import app.resources.ResourceIds
import app.resources.StringResources
import app.util.AppUtils
import app.util.StringFormatter
import flipboard.gui.GridSpacingDecoration
import flipboard.gui.ViewBindings
import flipboard.gui.section.FollowerCountFormatter
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager

class BoardsRecyclerView : RecyclerView {

    /**
     * Receives the tapped board's TopicInfo; while it is null, taps do nothing.
     */
    var onBoardClick: ((TopicInfo) -> Unit)? = null
    /**
     * Filled with the formatted follower count for boards that have no subsections.
     */
    private val followersFormat: String by ViewBindings.bindString(this, StringResources.share_this_passion_format)
    /**
     * Used when a board has exactly one subsection; the two-topic format takes the first two
     * titles whenever there are more.
     */
    private val withOneAndMoreFormat: String by ViewBindings.bindString(this, StringResources.vertical_description_with_1_topic)
    private val withTwoAndMoreFormat: String by ViewBindings.bindString(this, StringResources.vertical_description_with_2_topics)
    /**
     * Top margin applied to every header except one in the first position, to separate groups.
     */
    private val marginBetweenGroups: Int by ViewBindings.bindDimen(this, DimenRes.item_space_overflow)
    private val defaultHeaderColor: Int by ViewBindings.bindColor(this, ColorRes.brand_red)
    private val defaultItemColor: Int by ViewBindings.bindColor(this, ColorRes.black)
    /**
     * The gray colours mark related search results; the default colours apply otherwise.
     */
    private val relatedHeaderColor: Int by ViewBindings.bindColor(this, ColorRes.gray_medium)
    private val relatedItemColor: Int by ViewBindings.bindColor(this, ColorRes.gray)
    private val boardAdapter = BoardAdapter()
    /**
     * Holds the caller's list itself, and both the view types and the bound data are read from it
     * by position.
     */
    private var boards: List<TopicInfo> = emptyList()

    init {
        setHasFixedSize(true)
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // Single-column spacing built from the carousel's inside-border dimension.
        addItemDecoration(GridSpacingDecoration(1, resources.getDimensionPixelSize(DimenRes.home_carousel_scrolling_item_border_inside)))
        overScrollMode = View.OVER_SCROLL_NEVER
        adapter = boardAdapter
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setBoards(boardsList: List<TopicInfo>) {
        // Rebinds every row, because no difference between the old and new lists is computed.
        boards = boardsList
        boardAdapter.notifyDataSetChanged()
    }

    inner class BoardAdapter: Adapter<ViewHolder>() {
        /**
         * View type 0 means header and 1 means board; onCreateViewHolder treats any non-header
         * type as a board.
         */
        private var headerViewType = 0
        private val itemViewType = 1

        override fun getItemCount(): Int {
            return boards.size
        }

        override fun getItemViewType(position: Int): Int {
            // The type comes from each entry's runtime class, so a HeaderInfo at any position
            // becomes a header row.
            return (if (boards[position] is HeaderInfo) {
                headerViewType
            } else {
                itemViewType
            })
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The cast to HeaderInfo holds because header holders are only created for positions
            // whose view type came from a HeaderInfo.
            when (holder) {
                is HeaderViewHolder -> holder.bindHeader(boards[position] as HeaderInfo, position)
                is BoardViewHolder -> holder.bindBoard(boards[position])
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, type: Int): ViewHolder {
            return when (type) {
                headerViewType -> HeaderViewHolder(parent)
                else -> BoardViewHolder(parent)
            }
        }
    }

    private inner class HeaderViewHolder (parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.board_list_header, parent, false)) {

        private val titleTextView: TextView by ViewBindings.bindView(this, ResourceIds.board_list_header_title)

        fun bindHeader(headerInfo: HeaderInfo, position: Int) {
            with(itemView.layoutParams as MarginLayoutParams) {
                // A header at position 0 gets margin 0 so the list starts flush; a header at
                // position 3 gets marginBetweenGroups.
                topMargin = if (position > 0) marginBetweenGroups else 0
            }
            titleTextView.setTextColor(if (headerInfo.isRelatedResult()) relatedHeaderColor else defaultHeaderColor)
            titleTextView.text = headerInfo.title
        }
    }

    private inner class BoardViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.board_item, parent, false)) {

        private val titleTextView: TextView by ViewBindings.bindView(this, ResourceIds.board_item_title)
        private val subtitleTextView: TextView by ViewBindings.bindView(this, ResourceIds.board_item_subtitle)

        init {
            // The listener is set once per holder, so it reads the tag at click time and gets
            // whichever board was bound last.
            itemView.setOnClickListener { view: View ->
                onBoardClick?.invoke(view.tag as TopicInfo)
            }
        }
        fun bindBoard(board: TopicInfo) {
            val textColor: Int = when {
                // Related search results get gray text, custom boards use their own colour
                // resource, and everything else uses the default colour.
                board is SearchResultTopicInfo && (board as? SearchResultTopicInfo)?.isRelatedResult() == true -> relatedItemColor
                board is CustomBoardInfo -> AppUtils.getColor(context, (board as CustomBoardInfo).colorResId)
                else -> defaultItemColor
            }
            titleTextView.setTextColor(textColor)
            titleTextView.text = board.title

            // For custom boards, logged-out users see a placeholder summary and logged-in users
            // get an empty string.
            val sections = (if (board is CustomBoardInfo) {
                val isLoggedIn = FlipboardManager.instance.user.isLoggedIn
                if (isLoggedIn) "" else context.getString(StringResources.vertical_create_placeholder_summary)
            } else {
                val subsections = board.subsections
                when {
                    // Without subsections, 5 followers fills followersFormat with the formatted
                    // count, while 0 followers gives null to setTextOrHide.
                    subsections == null || subsections.isEmpty() -> {
                        if (board.followers >= 1L) {
                            StringFormatter.format(followersFormat, FollowerCountFormatter.format(board.followers))
                        } else {
                            null
                        }
                    }
                    // With three subsections only the first two titles appear; with one, only that
                    // title appears.
                    subsections.size > 1 -> StringFormatter.format(withTwoAndMoreFormat, subsections[0].title,  subsections[1].title)
                    else -> StringFormatter.format(withOneAndMoreFormat, subsections[0].title)
                }
            }) as String?
            AppUtils.setTextOrHide(subtitleTextView, sections)

            // The click listener set in init reads this tag.
            itemView.tag = board
        }
    }

    /**
     * Search entry whose relatedResult flag turns its title gray in the board row.
     */
    class SearchResultTopicInfo(private val relatedResult: Boolean) : TopicInfo() {

        fun isRelatedResult(): Boolean {
            return relatedResult
        }
    }

    /**
     * Header entry whose title is written into the inherited TopicInfo field; relatedResult
     * selects the gray header colour.
     */
    class HeaderInfo(title: String, private val relatedResult: Boolean = false) : TopicInfo() {

        init {
            this.title = title
        }
        fun isRelatedResult(): Boolean {
            return relatedResult
        }
    }

    /**
     * Board entry drawn in the given colour resource, true_black by default, whose subtitle
     * depends on login state instead of on subsections.
     */
    class CustomBoardInfo(title: String, color: Int = ColorRes.true_black) : TopicInfo() {

        init {
            this.title = title
        }
        var colorResId: Int = color
    }
}
