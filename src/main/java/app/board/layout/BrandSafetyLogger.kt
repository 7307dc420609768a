/*
 * Per-item callback that adds each item's brand-safety tags and keywords to shared, caller-owned
 * sets. It logs every item whenever the feed-item log is enabled, with no counter check.
 */
package app.board.layout

import android.util.Log
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.util.FlipLogger

internal class BrandSafetyLogger(
  private val tags: MutableSet<String>,
  private val keywords: MutableSet<String>,
  val index: Int
) : (ValidItem<FeedItem>) -> Unit {
  override fun invoke(item: ValidItem<FeedItem>) {
    tags += item.legacyItem.getBrandSafetyTags()
    keywords += item.legacyItem.getBrandSafetyKeywords()
    val log = FeedItemTypes.log
    if (log.isEnabled) {
      // The tag is the base FlipLogger tag for the MAIN logger; any other logger adds its name
      // after the base tag. The index prints as given, with no one-based shift.
      Log.d(
        if (log == FlipLogger.MAIN) FlipLogger.getTag() else "${FlipLogger.getTag()}: ${log.name}",
        " >>> Brand Safety item at $index: [${item.legacyItem.strippedTitle}], tags ${item.legacyItem.getBrandSafetyTags()}, keywords ${item.legacyItem.getBrandSafetyKeywords()}"
      )
    }
  }
}
