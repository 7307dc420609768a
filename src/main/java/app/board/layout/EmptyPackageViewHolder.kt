package app.board.layout

import android.view.View
import android.view.ViewGroup
import flipboard.service.Section

class EmptyPackageViewHolder(val parent: ViewGroup, view: View) : FeedViewHolder(view) {
  override fun bind(packageItem: FeedRow, section: Section) {
    // Nothing to bind.
  }
}
