/*
 * Shows a year's holiday figures as three weighted bars for booked, pending and remaining days.
 * Each bar has a number and a singular or plural unit, and the row also has a year label and a
 * line breaking down the entitlement. bind sets the bar weights through the ConstraintLayout
 * params and sends every figure through format, which turns a nullable Float into a number string
 * and a unit.
 */
package uk.valledor.nomify.holders

import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import uk.valledor.nomify.R
import uk.valledor.nomify.models.holiday.HolidayStats
import uk.valledor.nomify.utilities.HolidayUtils

class ProfileHolidayStatsViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

    val barBooked = view.findViewById<View>(R.id.barBooked)
    val barPending = view.findViewById<View>(R.id.barPending)
    val barRemaining = view.findViewById<View>(R.id.barRemaining)

    val textViewBooked = view.findViewById<TextView>(R.id.textViewBooked)
    val textViewBookedDays = view.findViewById<TextView>(R.id.textViewBookedDays)
    val textViewPending = view.findViewById<TextView>(R.id.textViewPending)
    val textViewPendingDays = view.findViewById<TextView>(R.id.textViewPendingDays)
    val textViewRemaining = view.findViewById<TextView>(R.id.textViewRemaining)
    val textViewRemainingDays = view.findViewById<TextView>(R.id.textViewRemainingDays)
    val textViewYear = view.findViewById<TextView>(R.id.textViewYear)
    val textViewBreakdown = view.findViewById<TextView>(R.id.textViewBreakdown)

    fun bind(stats: HolidayStats) {
        barBooked.getConstraintParams().horizontalWeight = stats.booked
        barPending.getConstraintParams().horizontalWeight = stats.pending
        // Weights are relative to each other. A null remaining falls back to 0.1, so that bar
        // still gets a small non-zero weight while its text shows a question mark.
        barRemaining.getConstraintParams().horizontalWeight = stats.remaining ?: 0.1f

        val booked = format(stats.booked)
        textViewBooked.text = booked.first
        textViewBookedDays.text = booked.second

        val pending = format(stats.pending)
        textViewPending.text = pending.first
        textViewPendingDays.text = pending.second

        val remaining = format(stats.remaining)
        textViewRemaining.text = remaining.first
        textViewRemainingDays.text = remaining.second

        textViewYear.text = HolidayUtils.yearString(stats.year)

        // The itemised line is used only when entitlement is known and at least one of toil or
        // rollover is present; otherwise the single total is shown.
        if (stats.entitlement != null && (stats.inLieu != null || stats.carriedOver != null)) {
            var text = format(stats.entitlement).run { first + " " + second }

            // Each extra is prepended. With entitlement E, toil T and rollover C, the result reads
            // "C days rollover + T days toil + E days"; rollover comes first because it is added
            // last.
            stats.inLieu?.let { inLieu ->
                val inLieuString = format(inLieu).run { first + " " + second }
                text = "$inLieuString toil + $text"
            }

            stats.carriedOver?.let { carriedOver ->
                val carriedOverString = format(carriedOver).run { first + " " + second }
                text = "$carriedOverString rollover + $text"
            }

            textViewBreakdown.text = text
        } else {
            // A null total prints as "? days".
            val total = format(stats.totalEntitlement)
            val text = total.first + " " + total.second
            textViewBreakdown.text = text
        }
    }

    /**
     * Returns the number text and its unit separately, so callers can put them in separate views
     * or join them with a space.
     */
    private fun format(number: Float?): Pair<String, String> {
        // Null becomes a question mark instead of a number.
        val numberString = if (number == null) "?" else HolidayUtils.fractionString(number)
        // Only exactly 1 or -1 takes "day"; 0.5, 0, 2 and null all take "days".
        val type = if (number == 1f || number == -1f) "day" else "days"

        return Pair(numberString, type)
    }
}

// The bars sit inside a ConstraintLayout, so their layout params carry the horizontal weight
fun View.getConstraintParams(): ConstraintLayout.LayoutParams = layoutParams as ConstraintLayout.LayoutParams
