/*
 * Shows ExportLink entries as rows with a name and an icon, and hands the tapped entry to the
 * listener given at construction. Each bind sets the text from the item's name and picks a
 * drawable from its tag. It also replaces the row's click listener, so a tap always reports the
 * item currently bound to that row.
 */
package uk.valledor.nomify.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.inflate
import uk.valledor.nomify.models.holiday.ExportLink

class CalendarExportAdapter(
    val items: List<ExportLink>,
    private val listener: (ExportLink) -> Unit
) : RecyclerView.Adapter<CalendarExportAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(parent.inflate(R.layout.item_calendar_export, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item)
        // The listener is set again on every bind because row views are recycled for other
        // positions, and the lambda captures this position's item.
        holder.view.setOnClickListener { listener.invoke(item) }
    }

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val textView: TextView = view.findViewById(R.id.textView)
        val imageView: ImageView = view.findViewById(R.id.imageViewIcon)

        fun bind(item: ExportLink) {
            textView.text = item.name
            imageView.setImageResource(imageId(item.tag))
        }

        /**
         * Matches the tag by exact string. Any tag not listed falls back to ic_user_clock, so
         * "all-holidays" gives ic_users_three while "All-Holidays" gives the fallback.
         */
        fun imageId(tag: String): Int {
            return when (tag) {
                "my-holidays" -> R.drawable.ic_user_duo
                "department-holidays" -> R.drawable.ic_users_two
                "all-holidays" -> R.drawable.ic_users_three
                else -> R.drawable.ic_user_clock
            }
        }
    }
}
