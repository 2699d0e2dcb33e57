/*
 * Holds one row of the holiday types list. It finds the row's TextView once, at construction, and
 * writes the type's name into it on each bind.
 */
package uk.valledor.nomify.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import uk.valledor.nomify.R
import uk.valledor.nomify.models.holiday.HolidayType

class AdminHolidayTypeViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
    val textView = view.findViewById<TextView>(R.id.textView)

    fun bind(type: HolidayType) {
        textView.text = type.name
    }
}
