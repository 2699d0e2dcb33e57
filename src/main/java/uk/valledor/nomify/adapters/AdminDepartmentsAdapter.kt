/*
 * Lists departments in rows built from the same simple admin layout used for awards, and passes
 * the tapped department to the supplied listener.
 */
package uk.valledor.nomify.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.inflate
import uk.valledor.nomify.holders.AdminDepartmentViewHolder
import uk.valledor.nomify.models.core.Department

class AdminDepartmentsAdapter(val items: List<Department>, private val listener: (Department) -> Unit) : RecyclerView.Adapter<AdminDepartmentViewHolder>() {
    override fun getItemCount(): Int {
        return items.count()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdminDepartmentViewHolder {
        return AdminDepartmentViewHolder(parent.inflate(R.layout.item_admin_simple, false))
    }

    override fun onBindViewHolder(holder: AdminDepartmentViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item)
        // Set on every bind because holders are recycled, so each rebind replaces the old row's
        // listener with one for the new department.
        holder.view.setOnClickListener { listener(item) }
    }
}
