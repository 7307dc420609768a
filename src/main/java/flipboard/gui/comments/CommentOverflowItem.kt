/*
 * List row holding a commentary result item, its position and the overflow type.
 */
package flipboard.gui.comments

import flipboard.model.CommentaryResult

class CommentOverflowItem(val resultItem: CommentaryResult.Item, val position: Int) : CommentListItem(CommentItemType.COMMENT_OVERFLOW)
