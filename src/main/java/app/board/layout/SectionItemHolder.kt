/*
 * Base RecyclerView holder; subclasses fill their views from a package item and its section.
 */
package app.board.layout

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import flipboard.service.Section

abstract class SectionItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(packageItem: PackageItem, section: Section)
}
