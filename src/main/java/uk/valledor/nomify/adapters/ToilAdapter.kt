/*
 * Lists Toil entries one per row in the item_toil layout, handing each entry by position to
 * ToilHolder.bind.
 */
package uk.valledor.nomify.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.inflate
import uk.valledor.nomify.models.holiday.Toil

/**
 * The list is fixed at construction, and the adapter keeps no other state.
 */
class ToilAdapter(private val items: List<Toil>) : RecyclerView.Adapter<ToilHolder>() {
    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ToilHolder {
        return ToilHolder(parent.inflate(R.layout.item_toil, false))
    }

    override fun onBindViewHolder(holder: ToilHolder, position: Int) {
        holder.bind(items[position])
    }
}
