/*
 * Intro group item built from a status item, with no neighbouring items; its author fields are
 * null when the author or the author's section link is missing.
 */
package app.board.layout

import flipboard.model.FeedItem
import flipboard.model.StatusItem

class IntroItem constructor(item: StatusItem<FeedItem>) : GroupItem<StatusItem<FeedItem>>(FeedItemTypes.FeedItemKind.AdItemType.ITEM_INTRO, item, false, false) {
    val text = item.text
    val authorTitle = item.author?.authorSectionLink?.title
    val authorDescription= item.author?.authorSectionLink?.description
    val authorSectionLink = item.author?.authorSectionLink
}
