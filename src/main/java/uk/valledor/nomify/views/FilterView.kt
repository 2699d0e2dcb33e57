/*
 * Shows a horizontal row of tappable filter chips and tracks which one is selected. Taps and
 * updateSelection both go through selectedListener. It unhighlights the previous chip if that chip
 * is on screen, records the change in selectionState by filter id, sets selected and notifies
 * listener. The Adapter shares the filters list and the selectionState map by reference, so
 * callers edit filters and then call updateFilters, and recycled chips get their highlight back
 * from the map when bound.
 */
package uk.valledor.nomify.views

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlin.properties.Delegates

import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.extensions.inflate
import uk.valledor.nomify.models.internal.Filter
import uk.valledor.nomify.utilities.NomAnalytics

class FilterView : RecyclerView {


    /**
     * Receives the newly chosen filter; it is not called when the filter that is already selected
     * is chosen again.
     */
    var listener: ((Filter) -> Unit)? = null

    var selected: Filter? = null

    val filters = mutableListOf<Filter>()
    /**
     * Holds a selection flag for each filter id, so a chip that scrolls off and is rebound shows
     * the right highlight; ids not in the map read as unselected.
     */
    private val selectionState: MutableMap<String, Boolean> = LinkedHashMap()

    private val selectedListener = { filter: Filter ->
        if (filter != selected) {
            // The old chip's holder is found only while it is laid out; otherwise the map update
            // below keeps it unhighlighted when it is bound again.
            val index = filters.indexOfFirst { it == selected }.takeIf { it != -1 }
            (index?.let { findViewHolderForAdapterPosition(it) } as? ViewHolder)?.isSelected = false

            selected?.let { selectionState[it.id] = false }
            // Logs the new filter only when a previous selection existed, so the first selection
            // is not logged.
            if (selected != null) NomAnalytics.logFilter(context, filter)
            selected = filter
            selectionState[filter.id] = true

            listener?.invoke(filter)
        }
    }

    constructor(context: Context) : super(context) {
        adapter = Adapter(filters, selectionState, selectedListener)
        layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        addItemDecoration(SpaceDivider())
        overScrollMode = OVER_SCROLL_NEVER
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        adapter = Adapter(filters, selectionState, selectedListener)
        layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        addItemDecoration(SpaceDivider())
        overScrollMode = OVER_SCROLL_NEVER
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        adapter = Adapter(filters, selectionState, selectedListener)
        layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        addItemDecoration(SpaceDivider())
        overScrollMode = OVER_SCROLL_NEVER
    }

    /**
     * Selects a filter from code: it highlights the filter's chip if visible, then takes the same
     * path as a tap. A filter missing from filters still becomes selected and is reported, but no
     * chip is highlighted.
     */
    fun updateSelection(filter: Filter) {
        val index = filters.indexOfFirst { it == filter }.takeIf { it != -1 }
        (index?.let { findViewHolderForAdapterPosition(it) } as? ViewHolder)?.isSelected = true
        selectedListener(filter)
    }

    fun updateFilters() {
        adapter?.notifyDataSetChanged()
    }

    private class SpaceDivider : ItemDecoration() {

        /**
         * Every chip gets a right gap of filter_side_padding, and the first chip also gets an
         * equal left gap, so the row is padded at both ends.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: State) {
            outRect.right = view.resources.getDimension(R.dimen.filter_side_padding).toInt()

            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.left = outRect.right
            }
        }
    }

    private class Adapter(
        val filters: List<Filter>,
        val selectionState: Map<String, Boolean>,
        val selectedListener: (Filter) -> Unit
    ) : RecyclerView.Adapter<ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(parent.inflate(R.layout.item_filter, false), selectedListener)
        }

        override fun getItemCount(): Int {
            return filters.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val filter = filters[position]
            holder.bind(filter)
            // Runs on every bind, because a recycled holder keeps the colours of the chip it
            // showed before.
            holder.isSelected = selectionState[filter.id] ?: false
        }
    }

    private class ViewHolder(val view: View, val selectedListener: (Filter) -> Unit) : RecyclerView.ViewHolder(view) {

        val textView: TextView = view.findViewById(R.id.textView)
        val backgroundView = view.findViewById<View>(R.id.backgroundView)

        var filter: Filter? = null

        /**
         * Each assignment recolours the chip: primary background with textLight text when
         * selected, and backgroundMedium with textMedium otherwise; SRC_ATOP tints the drawable
         * but keeps its shape.
         */
        var isSelected: Boolean by Delegates.observable(false) { _, _, newValue ->
            val color = if (newValue) view.context.getThemeColor(R.attr.primary)
            else view.context.getThemeColor(R.attr.backgroundMedium)
            backgroundView.background
                .setColorFilter(PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP))

            val textColor = if (newValue) view.context.getThemeColor(R.attr.textLight)
            else view.context.getThemeColor(R.attr.textMedium)
            textView.setTextColor(textColor)
        }


        init {
            // A tap highlights the chip at once and reports its bound filter; before bind runs,
            // filter is null and nothing is reported.
            view.setOnClickListener {
                isSelected = true
                if (isSelected) {
                    filter?.let { selectedListener(it) }
                }
            }
        }

        fun bind(filter: Filter) {
            this.filter = filter
            textView.setText(filter.name)
        }
    }
}
