/*
 * Shows a plain list of users, one row each, inflated from the simple user layout and filled by
 * HolidayApproveeViewHolder.
 */
package uk.valledor.nomify.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.inflate
import uk.valledor.nomify.models.core.User

class HolidayApproveeAdapter(val items: List<User>) : RecyclerView.Adapter<HolidayApproveeViewHolder>() {
    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = HolidayApproveeViewHolder(parent.inflate(R.layout.item_user_simple, false))

    override fun onBindViewHolder(holder: HolidayApproveeViewHolder, position: Int) {
        val user = items[position]
        holder.bind(user)
    }
}
