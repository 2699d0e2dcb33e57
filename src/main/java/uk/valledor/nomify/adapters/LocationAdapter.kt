/*
 * Shows a mutable list of Location values in a RecyclerView, one item_location row per entry, and
 * sends the Location of a tapped row to the listener given at construction.
 */
package uk.valledor.nomify.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.inflate
import uk.valledor.nomify.holders.LocationViewHolder
import uk.valledor.nomify.models.core.Location

/**
 * items is read directly by getItemCount and onBindViewHolder, so a caller that changes it must
 * also call a notify method before the list shows the change.
 */
class LocationAdapter(
        val items: MutableList<Location>,
        private val listener: (Location) -> Unit
) : RecyclerView.Adapter<LocationViewHolder>() {

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LocationViewHolder {
        val inflatedView = parent.inflate(R.layout.item_location, false)
        return LocationViewHolder(inflatedView)
    }

    override fun onBindViewHolder(holder: LocationViewHolder, position: Int) {
        val itemLocation = items[position]
        holder.bind(itemLocation)
        // The listener is set again on every bind, so a recycled view reports the Location at the
        // position it was last bound to, not an earlier one.
        holder.view.setOnClickListener { listener(itemLocation) }
    }
}
