/*
 * Lists Nomination values in a RecyclerView with item_nomination rows, one NominationViewHolder
 * per row, and leaves click wiring to the holder by giving it the item and the listener.
 */
package uk.valledor.nomify.adapters

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.inflate
import uk.valledor.nomify.holders.NominationViewHolder
import uk.valledor.nomify.models.nominations.Nomination

class NominationsAdapter(
        val items: MutableList<Nomination>,
        private val listener: (view: View, Nomination) -> Unit
) : RecyclerView.Adapter<NominationViewHolder>() {

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NominationViewHolder {
        val inflatedView = parent.inflate(R.layout.item_nomination, false)
        return NominationViewHolder(inflatedView)
    }

    override fun onBindViewHolder(holder: NominationViewHolder, position: Int) {
        holder.bind(items[position], listener)
    }
}
