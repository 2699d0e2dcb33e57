/*
 * Shows a fixed list of awards as rows inflated from the shared simple admin layout, and passes a
 * row's award to the caller's listener when that row is tapped.
 */
package uk.valledor.nomify.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.inflate
import uk.valledor.nomify.holders.AdminAwardViewHolder
import uk.valledor.nomify.models.nominations.Award

class AdminAwardsAdapter(val items: List<Award>, private val listener: (Award) -> Unit) : RecyclerView.Adapter<AdminAwardViewHolder>() {
    override fun getItemCount(): Int {
        return items.count()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdminAwardViewHolder {
        return AdminAwardViewHolder(parent.inflate(R.layout.item_admin_simple, false))
    }

    override fun onBindViewHolder(holder: AdminAwardViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item)
        // The lambda captures the item, not the position, so a tap reports the award that was
        // bound to the row at that moment.
        holder.view.setOnClickListener { listener(item) }
    }
}
