/*
 * Carries one carousel's videos and section id; the caller picks the large or small viewType.
 */
package flipboard.tv

import flipboard.model.FeedItem
import flipboard.model.VideoItem
import flipboard.tv.HomeContentAdapter.Companion.ViewType

class VideoListItem(val items: List<VideoItem<FeedItem>>, val sectionId: String, viewType: ViewType) : HomeItem(viewType)
