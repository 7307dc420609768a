/*
 * Binds the Today header. The title is a greeting with the date built by ArticleTextFormatter, and
 * the description comes from the TodayHeaderItem.
 */
package app.board.layout

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import app.resources.R
import app.util.setTextOrHide
import flipboard.service.Section
import flipboard.util.ArticleTextFormatter

class TodayHeaderViewHolder(parent: ViewGroup) : SectionItemHolder(
  LayoutInflater.from(parent.context)
    .inflate(R.layout.feed_header_today_tab, parent, false)
) {
  private val titleView: TextView = itemView.findViewById(R.id.feed_header_today_tab_title)
  private val descriptionView: TextView =
    itemView.findViewById(R.id.feed_header_today_tab_description)

  private lateinit var sectionHeaderItem: TodayHeaderItem

  override fun bind(packageItem: PackageItem, section: Section) {
    sectionHeaderItem = packageItem as TodayHeaderItem
    // The item's own title is not shown. The greeting is rebuilt from the view's context on every
    // bind.
    titleView.text = ArticleTextFormatter.greetingWithDate(itemView.context)
    descriptionView.setTextOrHide(sectionHeaderItem.description)
  }
}
