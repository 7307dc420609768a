/*
 * Common holder base, so one adapter can bind any HomeItem subclass.
 */
package flipboard.tv

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class HomeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    abstract fun bind(item: HomeItem)

}
