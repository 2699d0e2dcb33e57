/*
 * Holds the single text view of an admin holiday list header, found once. It has no bind method of
 * its own.
 */
package uk.valledor.nomify.holders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import uk.valledor.nomify.R

class AdminHolidayHeaderViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

    val textView: TextView = view.findViewById(R.id.textView)

}
