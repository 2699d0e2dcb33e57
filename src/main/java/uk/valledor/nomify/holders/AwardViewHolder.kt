/*
 * Shows an award as a card with two faces. The front holds the name and summary, and when there is
 * a summary, tapping flips between the front and the back.
 */
package uk.valledor.nomify.holders

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import uk.valledor.nomify.R
import uk.valledor.nomify.models.nominations.Award

class AwardViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
    val textViewTitle: TextView = view.findViewById(R.id.textViewTitle)
    val textViewMessage: TextView = view.findViewById(R.id.textViewMessage)
    val imageView: ImageView = view.findViewById(R.id.imageView)
    val front: ConstraintLayout = view.findViewById(R.id.layoutFront)
    val back: ConstraintLayout = view.findViewById(R.id.layoutBack)

    fun bind(award: Award) {
        // Front
        textViewTitle.text = award.name
        textViewMessage.text = award.summary

        // Show/hide
        front.visibility = View.VISIBLE
        back.visibility = View.GONE

        // Clearing the listeners matters because a recycled holder may still hold flip listeners
        // from an earlier award that had a summary.
        if (award.summary.isNullOrBlank()) {
            front.setOnClickListener(null)
            back.setOnClickListener(null)
        } else {
            front.setOnClickListener {
                back.visibility = View.VISIBLE
                front.visibility = View.GONE
            }
            back.setOnClickListener {
                front.visibility = View.VISIBLE
                back.visibility = View.GONE
            }
        }
    }
}
