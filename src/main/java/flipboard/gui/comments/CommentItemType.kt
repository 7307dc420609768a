package flipboard.gui.comments

/** The kinds of rows in a comment thread list. */
enum class CommentItemType {
    COMMENT,
    COMMENT_OVERFLOW
}
