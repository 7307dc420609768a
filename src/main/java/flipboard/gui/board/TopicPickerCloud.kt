package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import app.resources.R
import flipboard.gui.TopicTagView
import flipboard.model.TopicInfo

/** Topics as tags in rows that fill the width; a tap picks or drops one; a last "search" tag asks for more. */
class TopicPickerCloud(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    interface OnSelectedTopicsChangedListener {
        fun onSelectedTopicsChanged(currentSelectedTopics: Map<String, TopicInfo>, topicInfo: TopicInfo, selected: Boolean)
    }

    private val topics = LinkedHashMap<String, TopicInfo>()
    private var searchResults: List<TopicInfo>? = null
    private val searchTag = TopicInfo().apply {
        title = context.getString(R.string.topic_picker_search_more)
        isQuasiTopic = true
    }
    private var availableWidth = 0
    private var rowLayout = 0
    private var tagLayout = 0
    private var listener: OnSelectedTopicsChangedListener? = null

    init {
        orientation = VERTICAL
    }

    fun setup(availableWidth: Int, rowLayout: Int, tagLayout: Int) {
        this.availableWidth = availableWidth
        this.rowLayout = rowLayout
        this.tagLayout = tagLayout
    }

    fun setOnSelectedTopicsChangedListener(listener: OnSelectedTopicsChangedListener) {
        this.listener = listener
    }

    /** Adds topics not shown yet (the first of two with one remote id stays). */
    fun addTopics(newTopics: List<TopicInfo>) {
        newTopics.forEach { topics.getOrPut(it.remoteid) { it } }
        refreshTopics()
    }

    /** Shows the search results (empty until [showSearchResults]) in place of the topics. */
    fun enterSearchMode() {
        if (searchResults == null) searchResults = emptyList()
        refreshTopics()
    }

    fun exitSearchMode() {
        searchResults = null
        refreshTopics()
    }

    fun showSearchResults(results: List<TopicInfo>) {
        searchResults = results.map { topics[it.remoteid] ?: it }
        refreshTopics()
    }

    fun refreshTopics() {
        removeAllViews()
        val shown = searchResults ?: (topics.values + searchTag)
        var row: ViewGroup? = null
        var rowWidth = 0
        for (topic in shown) {
            val tag = LayoutInflater.from(context).inflate(tagLayout, this, false) as TopicTagView
            tag.setTopicText(topic.title.orEmpty())
            tag.isSelected = topic.isSelected
            tag.setOnClickListener { onTopicClicked(topic) }
            tag.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
            val params = tag.layoutParams as MarginLayoutParams
            val width = tag.measuredWidth + params.leftMargin + params.rightMargin
            if (row == null || (rowWidth > 0 && rowWidth + width > availableWidth)) {
                row = LayoutInflater.from(context).inflate(rowLayout, this, false) as ViewGroup
                addView(row)
                rowWidth = 0
            }
            row.addView(tag)
            rowWidth += width
        }
    }

    private fun onTopicClicked(topic: TopicInfo) {
        if (!topic.isQuasiTopic) {
            topic.isSelected = !topic.isSelected
            if (topic.isSelected) topics.getOrPut(topic.remoteid) { topic }
            refreshTopics()
        }
        listener?.onSelectedTopicsChanged(topics.filterValues { it.isSelected }, topic, topic.isSelected)
    }
}
