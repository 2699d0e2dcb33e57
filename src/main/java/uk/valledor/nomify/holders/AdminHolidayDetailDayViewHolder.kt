/*
 * Fills one day row of a holiday request. It shows the day of month, the short month name in upper
 * case, the full weekday name and a label for the day's time-off type. When the day's clashesWith
 * list has entries, it also shows their names beside a clash icon.
 */
package uk.valledor.nomify.holders

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.sybemex.cosmocalendar.selection.SelectionState

import java.util.Locale

import org.joda.time.format.DateTimeFormat

import uk.valledor.nomify.R
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.models.holiday.HolidayDate

class AdminHolidayDetailDayViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

    val textViewDate = view.findViewById<TextView>(R.id.textViewDate)
    val textViewMonth = view.findViewById<TextView>(R.id.textViewMonth)
    val textViewWeekday = view.findViewById<TextView>(R.id.textViewWeekday)
    val textViewDayType = view.findViewById<TextView>(R.id.textViewDayType)
    val textViewClash = view.findViewById<TextView>(R.id.textViewClash)
    val imageViewClash = view.findViewById<ImageView>(R.id.imageViewClash)

    fun bind (day: HolidayDate) {

        // Show the date
        textViewDate.text = "${day.day.dayOfMonth}"

        // Show the month
        val month = DateTimeFormat.forPattern("MMM").print(day.day)
        // Joda's forPattern formatter prints in the default locale. For example, 3 March gives "3"
        // and "MAR".
        textViewMonth.text = month?.uppercase(Locale.getDefault())

        // Show the weekday
        val weekday = DateTimeFormat.forPattern("EEEE").print(day.day)
        textViewWeekday.text = weekday

        // Show the day type
        val type: String = when (day.type) {
            SelectionState.MORNING -> "Morning Off"
            SelectionState.AFTERNOON -> "Afternoon Off"
            SelectionState.FULL -> "Full Day Off"
            SelectionState.NONE -> ""
        }
        textViewDayType.text = type

        // Show the clash information
        val clashingUsers: List<User>? = day.clashesWith
        // A null list and an empty list both hide the clash text, and the icon copies that
        // visibility.
        textViewClash.visibility = if (clashingUsers?.isNotEmpty() == true) {
            View.VISIBLE
        } else {
            View.GONE
        }
        imageViewClash.visibility = textViewClash.visibility
        // The null check smart-casts the list so joinToString can run. For example, users named A
        // and B give "A, B".
        if (clashingUsers?.isNotEmpty() == true) {
            // Names are joined with the default ", " separator.
            val clashString = clashingUsers.joinToString(transform = { it.name })
            textViewClash.text = clashString;
        }

    }

}
