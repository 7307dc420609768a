/*
 * View holder for package rows that carry no data; bind ignores both the item and the section.
 */
package app.board.layout

import android.view.View
import android.view.ViewGroup
import flipboard.service.Section

class EmptyPackageViewHolder(val parent: ViewGroup, view: View) : SectionItemHolder(view) {
  override fun bind(packageItem: PackageItem, section: Section) {
    // Nothing to bind.
  }
}
