/*
 * Maps a my-list result to ValidSectionLinks and caches the list in TvLocations.sections, which
 * lets loadSections skip the network on later calls.
 */
package flipboard.util

import flipboard.model.FeedSection
import flipboard.model.MyListResult
import flipboard.model.ValidSectionLink
import io.reactivex.functions.Function

object MyListSectionMapper : Function<MyListResult, List<ValidSectionLink>> {
    override fun apply(myListResult: MyListResult): List<ValidSectionLink> {
        with(TvLocations) {
            sections = myListResult.items.mapIndexed { index, item ->
                val feedSection = item as FeedSection
                ValidSectionLink(remoteId = feedSection.remoteid, title = feedSection.title, service = feedSection.service).apply {
                    // If several items have rank 1, the last index wins; if none do, selectedIndex
                    // keeps its previous value.
                    if (feedSection.proximityRank == 1) selectedIndex = index
                }
            }
            return sections!!
        }
    }
}
