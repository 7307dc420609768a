/*
 * Sealed base for comment list rows, each fixing its row type.
 */
package flipboard.gui.comments

sealed class CommentListItem(val type: CommentItemType)
