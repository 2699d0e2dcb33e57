/*
 * Displays a read-only list of Domain entries, one row per item, each showing the entry's domain
 * string. Rows have no click handling.
 */
package uk.valledor.nomify.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.inflate
import uk.valledor.nomify.models.misc.Domain

class EmployeeAccessAdapter(
    val items: List<Domain>
) : RecyclerView.Adapter<EmployeeAccessAdapter.ViewHolder>() {

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(parent.inflate(R.layout.item_admin_simple, false))

    /**
     * Binding only sets the text, so a recycled row needs no other reset and never keeps the
     * previous domain.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) { holder.bind(items[position]) }

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val textView = view.findViewById<TextView>(R.id.textView)

        fun bind(domain: Domain) {
            textView.text = domain.domain
        }
    }
}
