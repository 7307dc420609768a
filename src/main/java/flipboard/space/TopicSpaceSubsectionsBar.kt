package flipboard.space

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.app.R
import flipboard.model.ValidSectionLink

/**
 * A horizontal row of subsection tabs over a topic space. Tapping a tab selects it and hands its link to the
 * listener; the selected tab is drawn in the text colour, with an underline unless [setShowUnderline] is off.
 */
class TopicSpaceSubsectionsBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val recyclerView: RecyclerView
    private var subsections: List<ValidSectionLink> = emptyList()
    private var selectedRemoteId: String? = null
    private var onSelected: ((ValidSectionLink) -> Unit)? = null
    private var showUnderline = true

    init {
        LayoutInflater.from(context).inflate(R.layout.topic_space_subsections_bar, this)
        recyclerView = findViewById(R.id.topic_space_subsections_bar_recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.adapter = TabAdapter()
    }

    fun setShowUnderline(show: Boolean) {
        showUnderline = show
        recyclerView.adapter?.notifyDataSetChanged()
    }

    fun setSubsections(subsections: List<ValidSectionLink>, selectedRemoteId: String?, onSelected: (ValidSectionLink) -> Unit) {
        this.subsections = subsections
        this.selectedRemoteId = selectedRemoteId
        this.onSelected = onSelected
        recyclerView.adapter?.notifyDataSetChanged()
        val position = subsections.indexOfFirst { it.remoteId == selectedRemoteId }
        if (position >= 0) recyclerView.scrollToPosition(position)
    }

    private inner class TabAdapter : RecyclerView.Adapter<TabHolder>() {
        override fun getItemCount() = subsections.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            TabHolder(LayoutInflater.from(parent.context).inflate(R.layout.topic_space_subsections_bar_item, parent, false))

        override fun onBindViewHolder(holder: TabHolder, position: Int) = holder.bind(subsections[position])
    }

    private inner class TabHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val title: TextView = itemView.findViewById(R.id.topic_space_subsections_bar_title_text)
        private val underline: View = itemView.findViewById(R.id.topic_space_subsections_bar_title_underline)

        fun bind(link: ValidSectionLink) {
            val selected = link.remoteId == selectedRemoteId
            title.text = link.title
            title.setTextColor(ContextCompat.getColor(itemView.context, if (selected) R.color.text_black else R.color.gray_medium))
            underline.visibility = if (selected && showUnderline) View.VISIBLE else View.INVISIBLE
            itemView.setOnClickListener {
                if (!selected) {
                    selectedRemoteId = link.remoteId
                    recyclerView.adapter?.notifyDataSetChanged()
                    onSelected?.invoke(link)
                }
            }
        }
    }
}
