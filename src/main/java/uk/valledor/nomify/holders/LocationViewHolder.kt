/*
 * Binds a location row: it shows the location's name and marks the default location with an icon.
 */
package uk.valledor.nomify.holders

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import uk.valledor.nomify.R
import uk.valledor.nomify.models.core.Location

class LocationViewHolder(val view: View): RecyclerView.ViewHolder(view) {

    val textView: TextView = view.findViewById(R.id.textView)
    val imageViewDefault: ImageView = view.findViewById(R.id.imageViewDefault)

    fun bind(location: Location) {
        textView.text = location.name
        // INVISIBLE rather than GONE keeps the icon's space in the layout, so rows line up whether
        // or not they are the default.
        imageViewDefault.visibility = if (location.isDefault) View.VISIBLE else View.INVISIBLE
    }

}
