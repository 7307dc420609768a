package flipboard.gui.comments

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.resources.R
import flipboard.activities.BaseActivity
import flipboard.gui.comments.rows.ReplyToThreadHolder
import flipboard.gui.dialog.FLChoiceDialogFragment
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.model.UserState
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.SocialActions
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** The rows of an item's comment thread: the item's header, its comments (replies indented), and the row to reply to the item. */
class CommentsAdapter(
    private val activity: BaseActivity,
    val section: Section,
    val feedItem: FeedItem,
    val commentsView: RecyclerView,
    private val pageRenderer: PageRenderer,
    private val replyTarget: ReplyTarget
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), CommentViewHolder.VoteListener, CommentaryHeaderHolder.LikeListener {
    private class Row(val type: Int, val comment: Commentary? = null, val level: Int = 0, val parent: Commentary? = null)

    private var comments = mutableListOf<Commentary>()
    private var rows = listOf(Row(HEADER), Row(REPLY))

    fun setComments(list: List<Commentary>) {
        comments = list.toMutableList()
        update()
    }

    fun addComment(comment: Commentary) {
        comments.add(comment)
        feedItem.commentary.commentCount++
        update()
    }

    private fun update() {
        rows = listOf(Row(HEADER)) + comments.flatMap { c -> listOf(Row(COMMENT, c)) + c.commentary.orEmpty().map { Row(COMMENT, it, 1, c) } } + Row(REPLY)
        notifyDataSetChanged()
    }

    override fun getItemCount() = rows.size

    override fun getItemViewType(position: Int) = rows[position].type

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            HEADER -> CommentaryHeaderHolder(this, inflater.inflate(R.layout.comments_header, parent, false))
            COMMENT -> CommentViewHolder(pageRenderer, this, inflater.inflate(R.layout.comment_row, parent, false)).also { holder ->
                holder.itemView.setOnLongClickListener { showCommentMenu(holder); true }
            }
            else -> ReplyToThreadHolder(parent.context, inflater.inflate(R.layout.comments_reply_to_thread, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        when (holder) {
            is CommentaryHeaderHolder -> holder.bind(section, feedItem)
            is CommentViewHolder -> holder.bind(row.comment!!, feedItem, row.level, row.parent)
            is ReplyToThreadHolder -> holder.bind(feedItem, replyTarget, 0, false)
        }
    }

    /** The long-press menu of a comment: report it, remove one's own, block its author, copy its text. */
    private fun showCommentMenu(holder: CommentViewHolder) {
        val comment = holder.comment
        val options = mutableListOf<String>()
        fun option(text: String, offered: Boolean) = if (offered) options.size.also { options.add(text) } else -1
        val flag = option(activity.getString(R.string.flag_inappropriate), !comment.canDelete && SocialActions.isFlipboardReply(comment))
        val remove = option(activity.getString(R.string.remove_button), comment.canDelete)
        val block = option(activity.getString(R.string.block_user_with_name, comment.authorDisplayName.orEmpty()), !comment.canDelete)
        val copy = option(activity.getString(R.string.copy_button), true)
        FLChoiceDialogFragment().apply {
            setItems(options.toTypedArray())
            setListener(CommentMenuClickListener(this@CommentsAdapter, flag, holder, this@CommentsAdapter.activity, remove, block, copy))
        }.show(activity.supportFragmentManager, "comment_menu")
    }

    /** Deletes [holder]'s comment on the server, then from the thread; the row shows the error if the server refuses. */
    fun removeComment(activity: BaseActivity, holder: CommentViewHolder) {
        val comment = holder.comment
        holder.setLoading(true)
        FlipboardManager.instance.flapNetwork.deleteComment(comment.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { if (!it.success) throw java.io.IOException(it.errormessage) else it }
            .subscribe({
                remove { it === comment }
                feedItem.commentary.commentCount--
            }, CommentErrorConsumer(holder, activity))
    }

    /** Mutes [comment]'s author (their items and comments are hidden) and takes their comments off the thread. */
    fun blockCommentAuthor(comment: Commentary) {
        FlipboardManager.instance.user.muteAuthors(listOf(UserState.MutedAuthor().apply {
            authorID = comment.userid
            authorUsername = comment.authorUsername
            authorDisplayName = comment.authorDisplayName
            serviceName = comment.service ?: "flipboard"
        }))
        remove { it.userid == comment.userid }
    }

    private fun remove(predicate: (Commentary) -> Boolean) {
        comments.removeAll(predicate)
        comments.forEach { it.commentary?.removeAll(predicate) }
        update()
    }

    override fun onVote(commentary: Commentary, vote: Commentary.CommentVote, usageEventTarget: String) {
        val previous = commentary.commentVoteState
        commentary.commentVoteState = vote
        FlipboardManager.instance.flapNetwork.voteComment(commentary.id, vote.name)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ if (!it.success) undoVote(commentary, previous) }, { undoVote(commentary, previous) })
    }

    private fun undoVote(commentary: Commentary, previous: Commentary.CommentVote) {
        commentary.commentVoteState = previous
        update()
        activity.dialogHelper.showError(activity.getString(R.string.please_try_again_later))
    }

    override fun onLikeChanged(activity: BaseActivity, liked: Boolean) {
        SocialActions.toggleLike(activity, section, feedItem, feedItem, "social_card")
    }

    companion object {
        private const val HEADER = 0
        private const val COMMENT = 1
        private const val REPLY = 2
    }
}
