/*
 * Lists departments with a tick beside each one found in a caller-owned selection set, and toggles
 * membership when a row is tapped. The set is changed in place, so the caller reads the selection
 * directly, and selectionChangeListener runs after each toggle. The tick is read from the set on
 * every bind, which keeps recycled rows in step.
 */
package uk.valledor.nomify.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.inflate
import uk.valledor.nomify.models.core.Department

class DepartmentAdapter(
    val items: List<Department>,
    val selectedItems: MutableSet<Department>,
    val selectionChangeListener: () -> Unit
) : RecyclerView.Adapter<DepartmentAdapter.ViewHolder>() {

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(parent.inflate(R.layout.item_department, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.textView.text = item.name
        // A name that is blank after trimming gets a fixed label, so the row never shows empty
        // text.
        if (holder.textView.text.trim().isEmpty()) holder.textView.text = "Unnamed Department"
        // INVISIBLE rather than GONE keeps the tick's space, so the text does not shift when the
        // selection changes.
        holder.imageViewTick.visibility = if (selectedItems.contains(item)) View.VISIBLE else View.INVISIBLE
        holder.view.setOnClickListener {
            // remove returns false when the item was absent, so this one line deselects a present
            // item or else adds it. Membership uses Department's equality, so equal departments
            // share one tick state.
            if (!selectedItems.remove(item)) selectedItems.add(item)
            // The tick is updated on this holder directly, so the change shows without waiting for
            // a rebind.
            holder.imageViewTick.visibility = if (selectedItems.contains(item)) View.VISIBLE else View.INVISIBLE
            selectionChangeListener.invoke()
        }
    }

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val textView = view.findViewById<TextView>(R.id.textView)
        val imageViewTick = view.findViewById<ImageView>(R.id.imageViewTick)
    }
}
