package flipboard.gui.board

import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub
import android.widget.TextView
import app.util.observeOnMain
import flipboard.activities.BaseActivity
import flipboard.app.R
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.RecommendedBoards
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityUtils
import flipboard.util.FirstLaunchManager
import java.util.concurrent.atomic.AtomicReference

/**
 * The last page of the home carousel ("find your passion"): the recommended topics that are not on the home yet,
 * as boards to create; a tap hands the topic to [onCreateBoardClick]. While the page scrolls in, the carousel's
 * title strip grows its last title into this page's header ([textScale], [hintOffset]); the header itself shows
 * once the page is in ([updateForScroll]).
 */
class BoardCreator(activity: BaseActivity, onCreateBoardClick: (TopicInfo) -> Unit) {
    val contentView: View = LayoutInflater.from(activity).inflate(R.layout.board_creator, null)
    private val titleView: TextView = contentView.findViewById(R.id.board_creator_title)
    private val boardsView: BoardsRecyclerView = contentView.findViewById(R.id.board_creator_boards)
    private var loadingFailed: LoadingFailedViewHolder? = null
    private val stripTitleTextSize = LayoutInflater.from(activity).inflate(R.layout.sliding_title, null)
        .findViewById<TextView>(R.id.sliding_title_text_view).textSize

    /** Size of the header title against the title strip's, which grows to it. */
    val textScale: Float
        get() = titleView.textSize / stripTitleTextSize

    /** Where the header title starts, which the title strip's title moves to. */
    val hintOffset: Float
        get() = titleView.left.toFloat()

    init {
        titleView.setText(if (FlipboardManager.instance.isUsLocale) R.string.find_your_passion_title else R.string.find_your_passion_title_intl)
        titleView.alpha = 0f
        boardsView.onBoardClick = onCreateBoardClick
        loadBoards()
    }

    /** The recommended topics; when they can't be had, the failure, whose button tries again. */
    private fun loadBoards() {
        val favorites = AtomicReference<List<Section>?>()
        val boards = FlipboardManager.instance.user.fetchRecommendedBoards().flatMap(RecommendedBoardsLoader(favorites))
        ActivityUtils.bindTo(boards, contentView).observeOnMain().subscribe({
            loadingFailed?.hide()
            // first, the tile that opens the "make a magazine" sheet (HomeCarouselView.createBoardFromTopic)
            boardsView.setBoards(listOf(BoardsRecyclerView.CustomBoardInfo(contentView.context.getString(R.string.make_a_magazine_from_topic))) + boardsToAdd(it, favorites.get().orEmpty()))
        }, {
            val failed = loadingFailed ?: LoadingFailedViewHolder(contentView.findViewById<ViewStub>(R.id.board_creator_loading_failed_viewstub).inflate()) { loadBoards() }
            loadingFailed = failed
            failed.show()
        })
    }

    /** [offset] is how far the page has come in (0 to 1); the strip hides its title at the end, so the header shows. */
    fun updateForScroll(offset: Float) {
        titleView.alpha = if (offset >= 0.999f) 1f else 0f
    }

    fun trackEnter() {
        FirstLaunchManager.createCategoryEvent(UsageEvent.EventAction.enter).submit()
    }

    private fun boardsToAdd(boards: RecommendedBoards, favorites: List<Section>): List<TopicInfo> =
        (boards.recommendedResults.orEmpty() + boards.editorialResults.orEmpty() + boards.boards.orEmpty())
            .distinctBy { it.remoteid }
            .filter { topic -> favorites.none { it.matchesRemoteId(topic.remoteid) } }
}
