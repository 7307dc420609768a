/*
 * Binds one comment row in a RecyclerView: author name and avatar, linkified body, timestamp,
 * optional service icon, indent by nesting level, and an actions line of clickable spans plus the
 * vote status. bind must run before any tap is handled, because the click listeners set up in init
 * read the lateinit comment and replyItem fields. Vote toggles update the row at once and report
 * the new vote through VoteListener. setLoading swaps the actions row for a removing progress
 * indicator, and CommentErrorConsumer turns it back off when a request fails.
 */
package flipboard.gui.comments

import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.MultiAutoCompleteTextView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.resources.R
import app.util.AppUtils
import app.util.ColorFilters
import app.util.ScreenUtil
import com.tokenautocomplete.TokenCompleteTextView
import flipboard.gui.FLBusyView
import flipboard.gui.FLChameleonToggleButton
import flipboard.gui.FLMediaView
import flipboard.gui.FLMentionEditText
import flipboard.gui.FLTextView
import flipboard.gui.section.FollowerCountFormatter
import flipboard.gui.section.SectionLauncher
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.util.FLTextUtil
import flipboard.util.ImageLoader
import flipboard.util.SocialActions
import flipboard.util.TimeUtil

class CommentViewHolder(val commentaryHandler: PageRenderer, private val voteListener: VoteListener, itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Receives the comment, its new vote and a target string: upvote, downvote, cancel_upvote or
     * cancel_downvote.
     */
    interface VoteListener {
        fun onVote(commentary: Commentary, vote: Commentary.CommentVote, usageEventTarget: String)
    }

    private val context: Context = itemView.context
    /**
     * Each getter below runs findViewById, or rereads a string or dimension resource, on every
     * access; nothing is cached.
     */
    private val avatarView: ImageView get() = itemView.findViewById(R.id.comment_avatar)
    private val usernameView: TextView get() = itemView.findViewById(R.id.comment_name)
    private val bodyView: TextView get() = itemView.findViewById(R.id.comment_body)
    private val actionsTextView: TextView get() = itemView.findViewById(R.id.comment_stats)
    private val timestampView: TextView get() = itemView.findViewById(R.id.comment_timestamp)
    private val responseHeaderView: FLTextView get() = itemView.findViewById(R.id.comment_response_header)
    private val upvoteToggle: FLChameleonToggleButton get() = itemView.findViewById(R.id.comment_upvote)
    private val downvoteToggle: FLChameleonToggleButton get() = itemView.findViewById(R.id.comment_downvote)
    private val serviceIconView: FLMediaView get() = itemView.findViewById(R.id.comment_service_icon)
    private val actionsLayout: View get() = itemView.findViewById(R.id.comment_actions_layout)
    private val removingStatusLayout: View get() = itemView.findViewById(R.id.comment_removing_status_layout)
    private val removingProgressView: FLBusyView get() = itemView.findViewById(R.id.comment_removing_progress)
    private val mentionLabel: String get() = itemView.context.getString(R.string.reply_button)
    private val tagsSeparator: String get() = itemView.context.getString(R.string.list_tags_separator)
    private val moreLabel: String get() = itemView.context.getString(R.string.more_button)
    private val upvotedLabel: String get() = itemView.context.getString(R.string.upvoted_label)
    private val downvotedLabel: String get() = itemView.context.getString(R.string.downvoted_label)
    private val avatarSize: Int get() = itemView.resources.getDimensionPixelSize(R.dimen.content_drawer_notification_avatar)
    private val marginLarge: Int get() = itemView.resources.getDimensionPixelSize(R.dimen.comments_view_margin_large)
    private val marginIndent: Int get() = itemView.resources.getDimensionPixelSize(R.dimen.comments_view_margin_indent)
    /**
     * Set by bind; reading it before the first bind, including from the listeners set in init,
     * throws.
     */
    lateinit var comment: Commentary
    /**
     * When level is 1, a non-null parent becomes the reply target in place of this comment.
     */
    private var parentComment: Commentary? = null
    private lateinit var replyItem: FeedItem
    // Nesting level of the comment; used for the indent and to decide whom a reply targets
    var level: Int = 0
        private set
    /**
     * Runs when the more span is tapped; while it is null the tap does nothing.
     */
    var clickAction: (() -> Unit)? = null

    /**
     * Builds the actions line: a reply span and separator only when the comment is not a response
     * and the user is not logged in, then always the more span. Example: a logged-out user on a
     * plain comment gets reply, separator, more; any other case gets only more.
     */
    private fun buildCommentText(): SpannableStringBuilder {
        val builder = SpannableStringBuilder()
        if (!comment.isResponse && !FlipboardManager.instance.user.isLoggedIn) {
            FLTextUtil.appendSpan(builder, mentionLabel, object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // The same commentaryInput is read as three different types; any tokens
                    // already entered are cleared before a new reply starts.
                    val tokenInput: TokenCompleteTextView<*>? = commentaryHandler.commentaryInput
                    tokenInput?.clear()
                    val parent = parentComment
                    // At level 1 with a known parent, the reply targets the parent and this
                    // comment's author is mentioned in the input; at any other level, or with no
                    // parent, the reply targets this comment.
                    if (level == 1 && parent != null) {
                        val mentionInput: FLMentionEditText? = commentaryHandler.commentaryInput
                        mentionInput?.mentionCommentAuthor(comment.findAuthorSectionLink()?.userID, comment.authorDisplayName)
                        commentaryHandler.reply(replyItem, parent)
                    } else {
                        commentaryHandler.reply(replyItem, comment)
                    }

                    val input: MultiAutoCompleteTextView? = commentaryHandler.commentaryInput
                    // Focuses the input and shows the keyboard so typing can begin right away.
                    input?.let {
                        it.requestFocus()
                        ScreenUtil.showKeyboard(itemView.context, it, 1)
                    }
                }

                // Draws the span as gray text with no underline.
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                    val grayColor = AppUtils.getColor(context, R.color.gray_medium)
                    ds.color = grayColor
                }
            })
            builder.append(tagsSeparator)
        }
        FLTextUtil.appendSpan(builder, moreLabel, object : ClickableSpan() {
            override fun onClick(widget: View) {
                clickAction?.invoke()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                val grayColor = AppUtils.getColor(context, R.color.gray_medium)
                ds.color = grayColor
            }
        })

        return builder
    }

    /**
     * Hidden comments draw avatar, timestamp, name and body at 0.4 alpha; the actions row keeps
     * full opacity.
     */
    private fun setDimmed(dimmed: Boolean) {
        avatarView.alpha = if (dimmed) 0.4f else 1f
        timestampView.alpha = if (dimmed) 0.4f else 1.0f
        usernameView.alpha = if (dimmed) 0.4f else 1f
        bodyView.alpha = if (!dimmed) 1f else 0.4f
    }

    /**
     * Example: level 2 gives marginLarge plus two marginIndent; level 0 gives marginLarge alone.
     */
    private fun indentFor(level: Int): Int {
        return marginLarge + level * marginIndent
    }

    /**
     * Rebuilds the whole actions line through buildCommentText, then adds a separator and the bold
     * upvoted or downvoted label; NONE adds nothing.
     */
    private fun buildVoteText(vote: Commentary.CommentVote): SpannableStringBuilder {
        return buildCommentText().apply {
            if (vote != Commentary.CommentVote.NONE) {
                append(tagsSeparator)
                FLTextUtil.appendStyled(this, if (vote == Commentary.CommentVote.UP) upvotedLabel else downvotedLabel, FlipboardManager.instance.getTypeface("bold"))
            }
        }

    }

    /**
     * Sets both toggles and the actions text from one vote value, so at most one toggle ends up
     * checked.
     */
    private fun updateVoteState(vote: Commentary.CommentVote) {
        upvoteToggle.isChecked = vote == Commentary.CommentVote.UP
        downvoteToggle.isChecked = vote == Commentary.CommentVote.DOWN
        actionsTextView.text = buildVoteText(vote)
    }

    /**
     * The fields are stored first because the later steps, and the listeners set in init, read
     * them.
     */
    fun bind(comment: Commentary, replyItem: FeedItem, level: Int, parentComment: Commentary? = null) {
        this.comment = comment
        this.parentComment = parentComment
        this.level = level
        this.replyItem = replyItem

        // Clears any removing state left from the comment this reused holder showed before.
        setLoading(false)

        usernameView.text = comment.authorDisplayName
        // Only the start padding changes; top, end and bottom keep their current values.
        itemView.setPaddingRelative(indentFor(level), itemView.paddingTop, itemView.paddingEnd, itemView.paddingBottom)
        val defaultAvatarDrawable = FollowerCountFormatter.defaultAvatar(context, comment.authorDisplayName, avatarSize)
        // The old image is cleared before loading, so a recycled row does not show the previous
        // avatar; a null or blank URL uses the generated default avatar.
        avatarView.setImageDrawable(null)
        val avatarUrl = comment.authorImage?.smallURL
        if (avatarUrl.isNullOrBlank()) {
            avatarView.setImageDrawable(defaultAvatarDrawable)
        } else {
            ImageLoader.with(context).load(avatarUrl).placeholder(defaultAvatarDrawable).into(avatarView)
        }
        bodyView.text = FLTextUtil.linkifyText(comment.text, comment.sectionLinks, null, null, "sectionLink", Color.BLACK, null)
        // Long press is enabled only if the comment can be deleted or isFlipboardReply accepts it.
        itemView.isLongClickable = comment.canDelete || SocialActions.isFlipboardReply(comment)
        // The stored time is multiplied by 1000 before formatting, so it is treated as seconds.
        timestampView.text = TimeUtil.formatTime(context, comment.dateCreated * 1000, true)
        val service = comment.service
        // The icon shows only for a non-null service other than the string flipboard; the image
        // loads only if that service's config has an icon.
        val hasService = service != null && "flipboard" != service
        if (service != null && "flipboard" != service) {
            FlipboardManager.instance.getConfigService(service).icon?.let { iconUrl ->
                ImageLoader.with(context).load(iconUrl).into(serviceIconView)
            }
        }
        serviceIconView.visibility = if (hasService) View.VISIBLE else View.GONE
        // The vote label is appended when updateVoteState rebuilds this text a few lines below.
        actionsTextView.text = buildCommentText()
        // Enables link handling on the actions line so its clickable spans can be tapped.
        FLTextUtil.enableLinkMovement(actionsTextView)
        setDimmed(comment.hidden)
        updateVoteState(comment.commentVoteState)
        responseHeaderView.visibility = if (comment.isResponse) View.VISIBLE else View.GONE
        // The vote toggles use the same condition as the reply span in buildCommentText.
        upvoteToggle.visibility = if (!comment.isResponse && !FlipboardManager.instance.user.isLoggedIn) View.VISIBLE else View.GONE
        downvoteToggle.visibility = if (!comment.isResponse && !FlipboardManager.instance.user.isLoggedIn) View.VISIBLE else View.GONE
    }

    /**
     * While loading, taps on the avatar and name are ignored and the removing status replaces the
     * actions row.
     */
    fun setLoading(loading: Boolean) {
        avatarView.isClickable = !loading
        usernameView.isClickable = !loading
        removingStatusLayout.visibility = if (loading) View.VISIBLE else View.GONE
        actionsLayout.visibility = if (loading) View.GONE else View.VISIBLE
    }

    /**
     * Listeners are set once for each holder; they read the current fields, so they act on
     * whichever comment bind set last.
     */
    init {
        val progressDrawable = removingProgressView.indeterminateDrawable
        // Tints the removing spinner with the brand red colour filter.
        progressDrawable.setColorFilter(ColorFilters.createColorFilter(context, R.color.brand_red))
        val authorClickListener = View.OnClickListener {
            comment.findAuthorSectionLink()?.let { link ->
                SectionLauncher.of(link).launch(context, "social_card")
            }
        }
        usernameView.setOnClickListener(authorClickListener)
        avatarView.setOnClickListener(authorClickListener)

        upvoteToggle.setOnClickListener {
            // Unchecking the other toggle first keeps the two votes exclusive. The checked state
            // is then inverted: an unchecked upvote becomes checked and reports UP with upvote,
            // and a checked one reports NONE with cancel_upvote.
            downvoteToggle.isChecked = false
            upvoteToggle.isChecked = !upvoteToggle.isChecked
            val vote = if (upvoteToggle.isChecked) Commentary.CommentVote.UP else Commentary.CommentVote.NONE
            actionsTextView.text = buildVoteText(vote)
            voteListener.onVote(comment, vote, if (upvoteToggle.isChecked) "upvote" else "cancel_upvote")
        }

        downvoteToggle.setOnClickListener {
            // Mirrors the upvote handler: the upvote is cleared, and the result is DOWN with
            // downvote or NONE with cancel_downvote.
            upvoteToggle.isChecked = false
            downvoteToggle.isChecked = !downvoteToggle.isChecked
            val vote = if (downvoteToggle.isChecked) Commentary.CommentVote.DOWN else Commentary.CommentVote.NONE
            actionsTextView.text = buildVoteText(vote)
            voteListener.onVote(comment, vote, if (downvoteToggle.isChecked) "downvote" else "cancel_downvote")
        }
    }
}
