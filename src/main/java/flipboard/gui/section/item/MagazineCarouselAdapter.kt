/*
 * Feeds a RecyclerView with one card per magazine FeedItem. onCreateViewHolder inflates the card
 * layout, and onBindViewHolder passes the item at that index, plus the enclosing section, to the
 * holder's bind. bind fills in the image, title, byline and hashtag topics. It then turns the
 * magazine's remote id into a Section through the current user. When that works, the follow button
 * and a tap on the image both act on that section; otherwise both are turned off.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.util.StringFormatter
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageLoader

class MagazineCarouselAdapter(
        private val context: Context,
        private val section: Section,
        private val magazineList: List<FeedItem>
) : RecyclerView.Adapter<MagazineCarouselAdapter.MagazineViewHolder>() {

    /**
     * The index comes from the RecyclerView and stays below getItemCount, so the list lookup is in
     * range.
     */
    override fun onBindViewHolder(holder: MagazineViewHolder, index: Int) {
        val magazine: FeedItem = magazineList[index]
        holder.bind(magazine, section)
    }

    override fun getItemCount(): Int {
        return magazineList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MagazineViewHolder {
        val view: View = LayoutInflater.from(context)
                .inflate(R.layout.magazine_rec_card_carousel_list_item, parent, false)
        return MagazineViewHolder(view)
    }

    class MagazineViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val imageView: FLMediaView = itemView.findViewById(R.id.magazine_tile_image)
        private val nameView: FLTextView = itemView.findViewById(R.id.magazine_name)
        private val byLineView: FLTextView = itemView.findViewById(R.id.magazine_by_line)
        private val topicsView: FLTextView = itemView.findViewById(R.id.magazine_topics_text)
        private val followButton: FollowButton = itemView.findViewById(R.id.follow_magazine_button)
        private val contentFromView: FLTextView = itemView.findViewById(R.id.magazine_content_from)

        fun bind(magazine: FeedItem, section: Section) {

            val context = itemView.context

            ImageLoader.with(context)
                    .load(magazine.imageUrl)
                    .into(imageView)

            nameView.setText(magazine.title)
            // The byline resource is a template that StringFormatter fills with the author's
            // display name.
            val byLineText = context.getString(R.string.toc_magazine_byline)
            byLineView.setText(StringFormatter.format(byLineText, magazine.authorDisplayName))
            topicsView.setText(formatTopics(magazine))
            contentFromView.setText(context.getString(R.string.mag_carousel_topics_inside))

            // A magazine with no remoteid gives null here, so no section is created and the branch
            // below disables following and tapping.
            val magSection: Section? = magazine.remoteid?.let {
                FlipboardManager.instance.user
                        .getOrCreateSection(it, magazine.feedType,
                                magazine.title, magazine.service, magazine.imageUrl, false)
            }

            // Both branches set the visibility and the click listener, because a recycled holder
            // may still carry them from the magazine it showed before.
            if (magSection != null) {
                followButton.visibility = View.VISIBLE
                followButton.setFollowingGravity(true)
                followButton.setSection(magSection)
                // The follow button gets the enclosing section's remoteId as its feed id, not the
                // magazine's.
                followButton.setFeedId(section.remoteId)
                followButton.from = "pagebox"
                imageView.setOnClickListener(SectionClickListener(magSection, context))
            } else {
                followButton.visibility = View.GONE
                imageView.setOnClickListener(null)
            }
        }

        /**
         * ArrayList.toString gives "[#a, #b]", and removing the brackets leaves "#a, #b". Null or
         * empty relatedTopics give an empty string, and brackets inside a topic title are removed
         * too.
         */
        private fun formatTopics(item: FeedItem): String {
            val items = item.relatedTopics
            val sectionTitles = ArrayList<String>()
            items?.apply {
                for (section in this) {
                    sectionTitles += "#" + section.title
                }
            }
            return sectionTitles.toString().replace("[", "").replace("]", "")
        }

        /**
         * Opens the magazine's section with the same "pagebox" origin that the follow button is
         * given.
         */
        private class SectionClickListener(
                private val section: Section,
                private val context: Context
        ) :
                View.OnClickListener {
            override fun onClick(v: View) {
                SectionLauncher.of(section).launch(context, "pagebox")
            }
        }

    }

}
