/*
 * Shows holiday types as rows from the simple admin layout, through AdminHolidayTypeViewHolder,
 * and reports the tapped type to the caller's listener.
 */
package uk.valledor.nomify.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.inflate
import uk.valledor.nomify.models.holiday.HolidayType

class AdminHolidayTypesAdapter(val items: List<HolidayType>, private val listener: (HolidayType) -> Unit) : RecyclerView.Adapter<AdminHolidayTypeViewHolder>() {
    override fun getItemCount(): Int {
        return items.count()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdminHolidayTypeViewHolder {
        return AdminHolidayTypeViewHolder(parent.inflate(R.layout.item_admin_simple, false))
    }

    override fun onBindViewHolder(holder: AdminHolidayTypeViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item)
        // Replaced on each bind, so a recycled row reports the type it currently shows.
        holder.view.setOnClickListener { listener(item) }
    }
}
