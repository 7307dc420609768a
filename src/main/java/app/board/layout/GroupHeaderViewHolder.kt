/*
 * Inflates and fills the group header: the title, a subtitle and an opt-out control. The subtitle
 * is either the commission disclaimer string or the franchise description. The opt-out click
 * listener is set once in init and reads whichever item the latest bind stored.
 */
package app.board.layout

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.resources.R
import app.util.setTextOrHide
import flipboard.service.Section

class GroupHeaderViewHolder(
  parent: ViewGroup,
  private val actionHandler: SectionFeedController.SectionActionListener
) : SectionItemHolder(
  LayoutInflater.from(parent.context)
    .inflate(R.layout.package_group_header, parent, false)
) {
  private val titleView: TextView = itemView.findViewById(R.id.package_group_header_title)
  private val subtitleView: TextView =
    itemView.findViewById(R.id.package_group_header_subtitle)
  private val optOutView: View = itemView.findViewById(R.id.package_group_header_opt_out)

  /**
   * bind sets this field, and the opt-out listener reads it. bind must therefore run before any
   * opt-out click, or the lateinit access throws.
   */
  private lateinit var groupHeaderItem: GroupHeaderItem

  init {
    optOutView.setOnClickListener { actionHandler.onGroupItemClicked(groupHeaderItem.franchise) }
  }

  override fun bind(packageItem: PackageItem, section: Section) {
    groupHeaderItem = packageItem as GroupHeaderItem
    titleView.text = groupHeaderItem.title
    // The disclaimer flag overrides the franchise description completely. A disclaimer header
    // never shows its description.
    val subtitle = if (groupHeaderItem.isCommissionDisclaimer) {
      itemView.context.getString(R.string.button_sdk_commission_disclaimer)
    } else {
      groupHeaderItem.description
    }
    subtitleView.setTextOrHide(subtitle)

    // The opt-out control shows only when the header has a title and the franchise has an opt-out
    // link. For example, a titled franchise without optOutSectionLink gets GONE, which takes up no
    // space.
    val hasOptOut = groupHeaderItem.title != null &&
        groupHeaderItem.franchise.legacyItem.optOutSectionLink != null
    optOutView.visibility = if (hasOptOut) View.VISIBLE else View.GONE
  }
}
