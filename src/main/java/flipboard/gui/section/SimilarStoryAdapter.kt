/*
 * Shows a list of similar stories in a RecyclerView, preceded by a single header row.
 * getItemViewType marks position 0 as type 0, onCreateViewHolder inflates a header or story holder
 * from that type, and onBindViewHolder fills only story holders. Because of the header, every
 * story position is offset by one from its index in items.
 */
package flipboard.gui.section

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.usage.UsageTracker
import app.resources.LayoutRes
import app.resources.ResourceIds
import flipboard.gui.ViewBindings
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.Section
import flipboard.util.ActivityUtils
import flipboard.widget.AuthorNameSelector

class SimilarStoryAdapter(context: Context, private val section: Section, private val items: List<FeedItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        if (holder is StoryViewHolder) {
            // Position 0 is the header, so pos 1 shows items[0] and pos 3 shows items[2].
            val currentItem = items[pos - 1]

            holder.storyTitle.text = currentItem.strippedTitle

            var currentItemPublisher = currentItem.authorSectionLink?.title
            // A missing link title, or one containing that host text, falls back to
            // AuthorNameSelector(currentItem).
            if (currentItemPublisher == null || currentItemPublisher.contains("cdn.media.example"))
                currentItemPublisher = AuthorNameSelector(currentItem)
            holder.storyPublisher.text = currentItemPublisher

            // pos is captured at bind time, so a later shift in positions is not reflected until
            // the row is rebound.
            holder.similarStoryView.setOnClickListener {
                val validItem = currentItem.toValidItem()
                if (validItem != null) {
                    val parentActivity = ActivityUtils.getActivity(holder.similarStoryView)
                    ItemOpener.openFeedItem(validItem, section, 0, parentActivity, false, holder.similarStoryView, "layout")
                }

                // Runs even when toValidItem returns null and nothing opens; pos counts the
                // header, so the first story is tracked as 1.
                UsageTracker.trackSimilarStoryTap(section, currentItem, pos) // track if a user views a similar story

            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0)
            HeaderViewHolder(parent)
        else
            StoryViewHolder(parent)
    }

    /**
     * Only position 0 yields type 0, the header; every other position is a story.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> 0
            else -> 1
        }
    }

    override fun getItemCount(): Int {
        // An empty items list still yields a count of 1, so only the header shows.
        return items.size + 1 // this includes the header
    }

    class StoryViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.similar_story, parent, false)) {

        val storyTitle: TextView by ViewBindings.bindView(this, ResourceIds.similar_story_title)
        val storyPublisher: TextView by ViewBindings.bindView(this, ResourceIds.similar_story_publisher)
        val similarStoryView: View by ViewBindings.bindView(this, ResourceIds.similar_story_view)
    }

    class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.similar_story_header, parent, false))
}
