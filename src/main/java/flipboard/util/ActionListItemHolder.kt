/*
 * Holds one inflated action list row and looks up its title, description, icon and selected-icon
 * views once, so callers can fill them without repeated lookups.
 */
package flipboard.util

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import core.resources.R

class ActionListItemHolder(parent: ViewGroup) {
    /**
     * Passing attachToRoot false sizes the row with the parent's layout params but leaves it
     * unattached, so the caller must add itemView itself.
     */
    val itemView: View = LayoutInflater.from(parent.context).inflate(R.layout.action_list_item, parent, false)
    val titleView: TextView = itemView.findViewById(R.id.action_list_item_title)
    val descriptionView: TextView = itemView.findViewById(R.id.action_list_item_description)
    val iconView: ImageView = itemView.findViewById(R.id.action_list_item_icon)
    val selectedIconView: View = itemView.findViewById(R.id.action_list_item_selected_icon)
}
