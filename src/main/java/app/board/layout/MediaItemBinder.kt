package app.board.layout

import android.view.View
import android.widget.TextView
import app.board.layout.SectionFeedController.SectionActionListener
import app.resources.R
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem
import flipboard.service.Section
import flipboard.util.TimeUtil

/**
 * Binds the playback parts of an item row: the play button and duration of a video or audio item (audio plays in
 * place, a video opens). [showThumbnails] off or a full page without media hides them.
 */
class MediaItemBinder(
    itemView: View,
    private val actionHandler: SectionActionListener,
    private val showThumbnails: Boolean,
    private val fullPage: Boolean
) {
    private val playButton: View? = itemView.findViewById(R.id.package_item_playback_play_pause_icon)
    private val durationView: TextView? = itemView.findViewById(R.id.package_item_playback_duration)

    fun bind(row: GroupItem<ValidItem<FeedItem>>, section: Section) {
        val item = row.item
        val isMedia = showThumbnails && (item is VideoItem || item is AudioItem)
        playButton?.visibility = if (isMedia) View.VISIBLE else View.GONE
        playButton?.setOnClickListener {
            if (item is AudioItem) actionHandler.onAudioClicked(item) else actionHandler.onItemClicked(item, it)
        }
        val duration = (item as? VideoItem)?.duration?.takeIf { it > 0 && !fullPage }
        durationView?.visibility = if (isMedia && duration != null) View.VISIBLE else View.GONE
        durationView?.text = duration?.let { TimeUtil.formatDuration(it) }
    }
}
