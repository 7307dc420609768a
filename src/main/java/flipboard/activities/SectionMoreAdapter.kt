package flipboard.activities

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.model.FeedItem
import flipboard.model.VideoUrlItem
import flipboard.util.TimeUtil

/** The "More from …" list under the TV player: a header (a tap loads more), then the section's videos (a tap plays one). */
class SectionMoreAdapter(private val listener: SectionMoreFeedView.ItemActionListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var headerTitle: String? = null
    private val items = mutableListOf<VideoUrlItem<FeedItem>>()

    fun setHeaderTitle(title: String) {
        headerTitle = title
        notifyItemChanged(0)
    }

    fun addItem(item: VideoUrlItem<FeedItem>) {
        if (items.any { it.id == item.id }) return
        items += item
        notifyItemInserted(items.size)
    }

    fun setAdapterItems(items: List<VideoUrlItem<FeedItem>>, title: String) {
        this.items.clear()
        this.items += items
        headerTitle = title
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size + 1

    override fun getItemViewType(position: Int): Int = if (position == 0) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val row = LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val padding = (16 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            repeat(if (viewType == 0) 1 else 2) { addView(TextView(context)) }
        }
        if (viewType == 0) (row.getChildAt(0) as TextView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        return object : RecyclerView.ViewHolder(row) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = holder.itemView as ViewGroup
        val title = row.getChildAt(0) as TextView
        if (position == 0) {
            title.text = headerTitle
            row.setOnClickListener { listener.onHeaderClicked() }
            return
        }
        val item = items[position - 1]
        title.text = item.title
        (row.getChildAt(1) as TextView).text = listOfNotNull(item.authorDisplayName, item.duration?.let { TimeUtil.formatDuration(it) }).joinToString(" · ")
        row.setOnClickListener { view: View -> listener.onItemClicked(item, view) }
    }
}
