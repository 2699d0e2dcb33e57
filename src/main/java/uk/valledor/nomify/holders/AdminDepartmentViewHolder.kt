/*
 * Holds the text view of one department row, found once when the holder is built, and shows the
 * department's name on each bind.
 */
package uk.valledor.nomify.holders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import uk.valledor.nomify.R
import uk.valledor.nomify.models.core.Department

class AdminDepartmentViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

    val textView: TextView = view.findViewById(R.id.textView)

    fun bind (department: Department) {

        // Show the name
        textView.text = department.name

    }

}
