/*
 * Lists holiday requests, binding each row with whether the request is in the selected set and
 * whether selection mode is on. A tap on either the row or its checkbox passes that request to
 * selectionHandler. The adapter never changes selected or isInSelectionMode itself.
 */
package uk.valledor.nomify.adapters

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.inflate
import uk.valledor.nomify.holders.HolidayViewHolder
import uk.valledor.nomify.models.holiday.HolidayRequest
import uk.valledor.nomify.models.holiday.HolidayStats

class HolidayAdapter(val items: List<HolidayRequest>, val stats: List<HolidayStats>, val selected: Set<HolidayRequest>,
                     val selectionHandler: (request: HolidayRequest) -> Unit) : RecyclerView.Adapter<HolidayViewHolder>() {
    /**
     * Only read during binding, so rows already on screen reflect a change only after they are
     * rebound.
     */
    var isInSelectionMode = false

    init {
        setHasStableIds(true)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = HolidayViewHolder(parent.inflate(R.layout.item_holiday_request, false))

    override fun onBindViewHolder(holder: HolidayViewHolder, position: Int) {
        val request = items[position]
        holder.bind(request, selected.contains(request), isInSelectionMode)

        // One lambda is shared by both views, so tapping the row or the checkbox has the same
        // effect.
        val listener = { _: View -> selectionHandler(request) }
        holder.view.setOnClickListener(listener)
        holder.checkBox.setOnClickListener(listener)
    }

    /**
     * Assumes the new request was added at the end of items.
     */
    fun notifyItemAppended() = notifyItemInserted(items.size -1)

    override fun getItemId(position: Int) = position.toLong()
}
