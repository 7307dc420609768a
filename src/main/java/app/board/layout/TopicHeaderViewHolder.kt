/*
 * Topic header that shows the section's formatted display title and a follower count read as a
 * stream from the section's metrics. Each metric value becomes text, is observed on the main
 * thread and is tied to the item view through bindTo before subscribing.
 */
package app.board.layout

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.resources.R
import app.util.setTextOrHide
import app.util.observeOnMain
import app.util.rx.SimpleObserver
import flipboard.gui.section.FollowerCountFormatter
import flipboard.service.Section
import flipboard.util.bindTo
import flipboard.util.toFormattedTopicTitle

class TopicHeaderViewHolder(parent: ViewGroup) : SectionItemHolder(
  LayoutInflater.from(parent.context)
    .inflate(R.layout.feed_header_topic, parent, false)
) {
  private val titleView: TextView = itemView.findViewById(R.id.feed_header_topic_title)
  private val followersCountView: TextView = itemView.findViewById(R.id.feed_header_topic_followers_count)

  override fun bind(packageItem: PackageItem, section: Section) {
    // A null displayTitle sets null text, which the TextView shows as empty.
    titleView.text = section.displayTitle?.toFormattedTopicTitle()

    // A missing metric value maps to an empty string, which is still passed to setTextOrHide
    // rather than skipped.
    section.getMetricsByType("follower")
      .map { optionalMetric ->
        optionalMetric.value?.let { FollowerCountFormatter.format(itemView.context, it) }.orEmpty()
      }
      .observeOnMain()
      .doOnNext { followersCount ->
        followersCountView.setTextOrHide(followersCount)
      }
      .bindTo(itemView)
      .subscribe(SimpleObserver())
  }
}
