/*
 * Holds the title view of a holiday planner header row; callers set its text directly.
 */
package uk.valledor.nomify.holders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import uk.valledor.nomify.R

class HolidayPlannerHeaderHolder(val view: View) : RecyclerView.ViewHolder(view) {
    val textViewTitle: TextView = view.findViewById(R.id.textViewTitle)
}
