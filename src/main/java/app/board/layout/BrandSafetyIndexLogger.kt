/*
 * Per-item callback that adds each item's brand-safety tags and keywords to shared sets. It logs
 * the item only when a shared counter equals this logger's index. The counter is only read here. A
 * null value never equals index, so in that case nothing is logged, but the sets still grow.
 */
package app.board.layout

import android.util.Log
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.util.FlipLogger
import java.util.concurrent.atomic.AtomicReference

internal class BrandSafetyIndexLogger(
  val tags: MutableSet<String>,
  val keywords: MutableSet<String>,
  private val counter: AtomicReference<Int?>,
  val index: Int,
  private val position: Int
): (ValidItem<FeedItem>) -> Unit {
  override fun invoke(item: ValidItem<FeedItem>) {
    // The sets are changed in place, so callers holding them see the union across items, with
    // duplicates removed.
    tags += item.legacyItem.getBrandSafetyTags()
    keywords += item.legacyItem.getBrandSafetyKeywords()
    if (counter.get() == index) {
      val log = FeedItemTypes.log
      if (log.isEnabled) {
        // The logged position is one-based, so position 0 prints as "item at 1".
        Log.d(
          if (log == FlipLogger.MAIN) FlipLogger.getTag() else "${FlipLogger.getTag()}: ${log.name}",
          " >>> Brand Safety item at ${position + 1}: [${item.legacyItem.strippedTitle}], " +
            "tags ${item.legacyItem.getBrandSafetyTags()}, keywords ${item.legacyItem.getBrandSafetyKeywords()}"
        )
      }
    }
  }
}
