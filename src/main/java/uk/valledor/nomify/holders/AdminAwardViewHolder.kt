/*
 * Holds the text view of one award row, found once when the holder is built, and shows the award's
 * name on each bind.
 */
package uk.valledor.nomify.holders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import uk.valledor.nomify.R
import uk.valledor.nomify.models.nominations.Award

class AdminAwardViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

    val textView: TextView = view.findViewById(R.id.textView)

    fun bind (award: Award) {

        // Show the name
        textView.text = award.name

    }

}
