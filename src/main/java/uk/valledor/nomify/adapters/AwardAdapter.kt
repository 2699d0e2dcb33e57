/*
 * Shows a fixed list of awards in rows inflated from the award layout, and leaves all drawing to
 * AwardViewHolder.bind. Unlike the admin awards list, it attaches no click listener, so rows do
 * not respond to taps.
 */
package uk.valledor.nomify.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.inflate
import uk.valledor.nomify.holders.AwardViewHolder
import uk.valledor.nomify.models.nominations.Award

class AwardAdapter(val items: List<Award>) : RecyclerView.Adapter<AwardViewHolder>() {
    override fun getItemCount(): Int {
        return items.count()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AwardViewHolder {
        return AwardViewHolder(parent.inflate(R.layout.item_award, false))
    }

    override fun onBindViewHolder(holder: AwardViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item)
    }
}
