/*
 * A horizontal row of tappable metric items, each keyed by its metric type string, with at most
 * one item shown as selected. Metrics are added once per type and then changed through the update
 * methods, which look the item up in a map rather than searching the child views. Selection is
 * gated by the selectableMetric predicate: both the selectedMetric setter and an item's click
 * handler ask it before changing anything. A click on an item updates the selection, recolors the
 * items and then notifies onMetricClickListener.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import app.metrics.getFriendlyName
import app.resources.R
import app.util.AppUtils
import flipboard.model.Metric

/**
 * A horizontal bar of metrics, each shown as a name and a value.
 *
 * This view provides utility methods for dynamically adding, updating and removing metrics by metric type.
 */
class MetricBar : LinearLayout {

    /**
     * Each key in this map is a metric type.
     */
    private val metricViews = mutableMapOf<String, MetricItemView>()

    /**
     * Which metrics are selectable. Don't auto-select any by default.
     */
    var selectableMetric: (metricType: String?) -> Boolean = { false }

    /**
     * A value the predicate rejects is ignored and the old selection stays, and that includes
     * null. On acceptance every item is reset, so with items "a" and "b", setting "b" leaves only
     * "b" selected.
     */
    var selectedMetric: String? = null
        set(value) {
            if (selectableMetric(value)) {
                field = value
                for ((metricType, view) in metricViews) {
                    view.isSelected = value == metricType
                }
            }
        }

    /**
     * Read by MetricItemView.setSelected each time an item's selection changes, so a new color
     * shows only on the next change.
     */
    var selectedTextColor: Int = 0

    var unselectedTextColor: Int = 0

    /**
     * Called on every item click, whether or not the metric is selectable, after any selection
     * change.
     */
    var onMetricClickListener: ((metricType: String) -> Unit)? = null

    /**
     * All three constructors repeat the same setup: default text colors and a horizontal
     * orientation.
     */
    constructor(context: Context) : super(context) {
        selectedTextColor = AppUtils.getColor(context, R.color.black)
        unselectedTextColor = AppUtils.getColor(context, R.color.gray_light)
        orientation = HORIZONTAL
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        selectedTextColor = AppUtils.getColor(context, R.color.black)
        unselectedTextColor = AppUtils.getColor(context, R.color.gray_light)
        orientation = HORIZONTAL
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        selectedTextColor = AppUtils.getColor(context, R.color.black)
        unselectedTextColor = AppUtils.getColor(context, R.color.gray_light)
        orientation = HORIZONTAL
    }

    fun addMetrics(metrics: List<Metric>, isSelectableMetric: (metric: String?) -> Boolean) {
        // The predicate is swapped before adding, and because click handlers read the property at
        // click time, it applies to items already present as well.
        selectableMetric = isSelectableMetric
        metrics.forEach { p -> addMetric(p) }
    }

    fun addMetric(metric: Metric) {
        // A metric without a type is skipped, and a type already shown is ignored, so the first
        // value wins until updateMetric is called.
        val metricType = metric.type ?: return
        if (!metricViews.containsKey(metricType)) {
            val itemView = MetricItemView(context).apply {
                setMetricType(metricType)
                setNameAndValue(metric.getFriendlyName(), metric.value)
            }
            addView(itemView)
            metricViews[metricType] = itemView
        }
    }

    fun removeMetric(metricType: String) {
        if (metricViews.containsKey(metricType)) {
            // The view is dropped from both the layout and the map, and an unknown type is a
            // no-op.
            removeView(metricViews[metricType])
            metricViews.remove(metricType)
        }
    }

    fun updateMetric(metric: Metric, hideIfEmpty: Boolean = false) {
        // A null or unknown type finds no view, so the call does nothing.
        val metricView = metricViews[metric.type]
        metricView?.run {
            this.setNameAndValue(metric.getFriendlyName(), metric.value)
            // With hideIfEmpty true, a raw value of 0 hides the item; with it false, the item
            // stays visible at 0.
            this.visibility = if (metric.raw <= 0 && hideIfEmpty) GONE else VISIBLE
        }
    }

    fun updateMetricValue(metricType: String, value: Int, hideIfEmpty: Boolean = false) {
        val metricView = metricViews[metricType]
        metricView?.run {
            // With no Metric at hand, the display name is built from the type and the count, and
            // the value text is the plain integer, so 5 shows as "5".
            this.setNameAndValue(metricType.getFriendlyName(value), value.toString())
            this.visibility = if (value <= 0 && hideIfEmpty) GONE else VISIBLE
        }
    }

    /**
     * Inner, so it can read the bar's predicate, selection, colors and listener.
     */
    private inner class MetricItemView(context: Context) : LinearLayout(context) {

        private val nameTextView: TextView by bindView(R.id.metric_name)
        private val valueTextView: TextView by bindView(R.id.metric_value)

        init {
            LayoutInflater.from(context).inflate(R.layout.profile_metric_bar_item, this)
            orientation = VERTICAL
            setBackgroundResource(R.drawable.rich_item_grey_selector)
        }

        fun setMetricType(type: String) {
            setOnClickListener {
                // Selection changes only if the predicate allows it; the listener below runs
                // either way.
                if (selectableMetric(type)) {
                    selectedMetric = type
                    isSelected = true
                }
                onMetricClickListener?.invoke(type)
            }
            // An item added after a selection was made starts out selected if its type matches.
            isSelected = type == selectedMetric
        }

        override fun setSelected(selected: Boolean) {
            super.setSelected(selected)
            val color = if (selected) selectedTextColor else unselectedTextColor
            nameTextView.setTextColor(color)
            valueTextView.setTextColor(color)
        }

        fun setNameAndValue(name: String?, value: String?) {
            nameTextView.text = name
            valueTextView.text = value
        }
    }

}
