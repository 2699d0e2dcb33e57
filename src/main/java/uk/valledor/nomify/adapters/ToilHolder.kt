/*
 * Fills one list row for a Toil award. The child views are looked up once, when the holder is
 * built. bind then copies in the awarder's avatar, the created date, the reason and a summary
 * sentence, and makes the avatar open the awarder's profile.
 */
package uk.valledor.nomify.adapters

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import java.util.Locale
import org.joda.time.format.DateTimeFormat
import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.showProfile
import uk.valledor.nomify.models.holiday.Toil
import uk.valledor.nomify.utilities.PicassoHelper

class ToilHolder(val view: View) : RecyclerView.ViewHolder(view) {
    val textViewDate = view.findViewById<TextView>(R.id.textViewDate)
    val textViewMonth = view.findViewById<TextView>(R.id.textViewMonth)
    val imageViewUser = view.findViewById<RoundedImageView>(R.id.imageViewUser)
    val textViewReason = view.findViewById<TextView>(R.id.textViewReason)
    val textViewDescription = view.findViewById<TextView>(R.id.textViewDescription)
    val viewDateBorder = view.findViewById<AppCompatImageView>(R.id.viewDateBorder)
    val viewTopDivider = view.findViewById<View>(R.id.viewTopDivider)

    fun bind(row: Toil) {
        PicassoHelper.load(row.awardedby.avatar, imageViewUser)

        val formatMonth = DateTimeFormat.forPattern("EEE")
        val date = row.date.created
        textViewDate.text = date.dayOfMonth.toString()
        // The pattern EEE writes the weekday into textViewMonth, not the month, upper-cased in the
        // device locale; a date created on a Friday the 5th shows 5 and, in English, FRI.
        textViewMonth.text = formatMonth.print(date)?.uppercase(Locale.getDefault())

        textViewReason.text = row.reason

        // Only the exact texts 1, 1.0 and 1.00 count as singular, so amount 1 reads "awarded 1
        // day", while 0.5 or 1.000 read "days".
        val plural = if (row.amount in setOf("1","1.0","1.00")) {
            ""
        }else{
            "s"
        }

        textViewDescription.text = "${row.awardedby.firstname} awarded ${row.amount} day$plural"

        imageViewUser.setOnClickListener {
            view.context.showProfile(row.awardedby)
        }
    }
}
