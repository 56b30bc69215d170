package flipboard.gui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.model.Metric

/**
 * A row of numbered metrics (articles, magazines, followers...), each a value over its label.
 * One metric can be shown as selected; tapping a clickable metric tells the listener its type.
 */
class MetricBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val metricViews = LinkedHashMap<String, TextView>()
    private var onMetricClickListener: ((String) -> Unit)? = null
    private var selectedMetric: String? = null
    private var selectedTextColor = Color.WHITE
    private var unselectedTextColor = Color.argb(0x99, 0xff, 0xff, 0xff)

    init {
        orientation = HORIZONTAL
    }

    /**
     * Shows [metrics], in order.
     *
     * @param isNotClickable says for a metric type whether tapping it is ignored
     */
    fun setMetrics(metrics: List<Metric>, isNotClickable: (String) -> Boolean) {
        removeAllViews()
        metricViews.clear()
        for (metric in metrics) {
            val type = metric.type
            val view = TextView(context)
            view.gravity = Gravity.CENTER
            view.layoutParams = LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
            bindMetricText(view, metric.value, metric.displayName)
            if (!isNotClickable(type)) {
                view.setOnClickListener { onMetricClickListener?.invoke(type) }
            }
            metricViews[type] = view
            addView(view)
        }
        updateColors()
    }

    /** Replaces the value shown for the metric of [type], if it is shown. */
    fun setMetricValue(type: String, value: Int) {
        metricViews[type]?.let { bindMetricText(it, value.toString(), Metric.chooseDisplayName(type, value)) }
    }

    /** Shows the new value and label of [metric] in its place, if a metric of its type is shown. */
    fun updateMetric(metric: Metric) {
        metricViews[metric.type]?.let { bindMetricText(it, metric.value, metric.displayName) }
    }

    /** Highlights the metric of [type]; the others are drawn in the unselected color. */
    fun setSelectedMetric(type: String?) {
        selectedMetric = type
        updateColors()
    }

    fun setUnselectedTextColor(color: Int) {
        unselectedTextColor = color
        updateColors()
    }

    fun setOnMetricClickListener(listener: (String) -> Unit) {
        onMetricClickListener = listener
    }

    private fun bindMetricText(view: TextView, value: String, label: String) {
        val text = SpannableStringBuilder(value)
        text.setSpan(StyleSpan(Typeface.BOLD), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.append('\n').append(label)
        view.text = text
    }

    private fun updateColors() {
        for ((type, view) in metricViews) {
            val selected = selectedMetric == null || selectedMetric == type
            view.setTextColor(if (selected) selectedTextColor else unselectedTextColor)
            view.isSelected = type == selectedMetric
        }
    }
}
