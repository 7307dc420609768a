/*
 * Row for a HiddenItem. It shows the item's message and offers a manage-muted-sources link that
 * calls the handler's onMuteClicked.
 */
package app.board.layout

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.resources.R
import flipboard.service.Section

class HiddenItemViewHolder(
  parent: ViewGroup,
  private val actionHandler: SectionFeedController.SectionActionListener
) : SectionItemHolder(
  LayoutInflater.from(parent.context).inflate(R.layout.package_hidden_item, parent, false)
) {
  private val messageView: TextView = itemView.findViewById(R.id.package_hidden_item_message)
  private val manageMutedSourcesView: View =
    itemView.findViewById(R.id.package_hidden_item_manage_muted_sources)

  init {
    manageMutedSourcesView.setOnClickListener { actionHandler.onMuteClicked() }
  }

  override fun bind(packageItem: PackageItem, section: Section) {
    // The cast throws for any other item type, so only HiddenItem rows may be bound here.
    packageItem as HiddenItem
    // Newlines in the resource become spaces, so "Hidden\nsource" shows as "Hidden source".
    messageView.text = itemView.context.getString(packageItem.messageResId)
      .replace("\n", " ")
  }
}
