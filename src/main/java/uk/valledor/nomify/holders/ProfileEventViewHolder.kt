/*
 * Fills one event card on a profile with the attendee count, the event's time, day and month, its
 * title and its location. Taps on the whole card are passed to the caller. display is the only
 * entry point and replaces the click listener each time it is called.
 */
package uk.valledor.nomify.holders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import org.joda.time.format.DateTimeFormat

import uk.valledor.nomify.R
import uk.valledor.nomify.models.feed.Event

import java.util.Locale

class ProfileEventViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

    val textViewTime = view.findViewById<TextView>(R.id.textViewTime)
    val textViewNumGoing = view.findViewById<TextView>(R.id.textViewNumGoing)
    val textViewDay = view.findViewById<TextView>(R.id.textViewDay)
    val textViewMonth = view.findViewById<TextView>(R.id.textViewMonth)
    val textViewEventName = view.findViewById<TextView>(R.id.textViewEventName)
    val textViewAddress = view.findViewById<TextView>(R.id.textViewAddress)
    val textViewPostcode = view.findViewById<TextView>(R.id.textViewPostcode)

    fun display(event: Event, listener: (event: Event) -> Unit) {
        textViewNumGoing.text = event.numGoing.toString()

        // HH gives a 24-hour clock, so 2:05 pm prints as 14:05. The formatters are built anew on
        // every call.
        val timeFormatter = DateTimeFormat.forPattern("HH:mm")
        textViewTime.text = timeFormatter.print(event.date.eventDate)

        // dd pads to two digits, so the 7th prints as 07.
        val dayFormatter = DateTimeFormat.forPattern("dd")
        textViewDay.text = dayFormatter.print(event.date.eventDate)

        val monthFormatter = DateTimeFormat.forPattern("MMM")
        // MMM gives the short month name, which is then uppercased with the default locale, so Mar
        // becomes MAR.
        textViewMonth.text = monthFormatter.print(event.date.eventDate).uppercase(Locale.getDefault())

        textViewEventName.text = event.title
        textViewAddress.text = event.location.name
        textViewPostcode.text = event.location.postcode

        view.setOnClickListener { listener(event) }
    }
}
