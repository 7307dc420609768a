package flipboard.gui.board

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R

/** One row of the Edit Home list: remove button, the section's image and title, its personalise button and drag handle. */
class FavoritesReorderItemView(context: Context) : LinearLayout(context) {
    val removeButton: View
    val itemImageView: ImageView
    val titleIconView: View
    val titleTextView: TextView
    val personalizeButton: View
    val reorderHandleView: View

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        LayoutInflater.from(context).inflate(R.layout.favorites_reorder_item, this, true)
        removeButton = findViewById(R.id.favorites_remove_icon)
        itemImageView = findViewById(R.id.favorites_reorder_item_image)
        titleIconView = findViewById(R.id.favorites_reorder_item_title_icon)
        titleTextView = findViewById(R.id.favorites_reorder_item_title_text)
        personalizeButton = findViewById(R.id.favorites_reorder_item_personalize)
        reorderHandleView = findViewById(R.id.favorites_reorder_icon)
    }
}
