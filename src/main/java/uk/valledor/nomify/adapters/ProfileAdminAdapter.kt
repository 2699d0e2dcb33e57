/*
 * Shows a flat list of admin rows, each an icon and a title, and reports a tapped row to
 * selectionHandler. Each bound row's click listener captures the row's item, so the handler
 * receives the item itself rather than a position.
 */
package uk.valledor.nomify.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.inflate
import uk.valledor.nomify.fragments.profile.ProfileAdminRow

class ProfileAdminAdapter(val items: List<ProfileAdminRow>, val selectionHandler: (item: ProfileAdminRow) -> Unit) : RecyclerView.Adapter<ProfileAdminAdapter.ViewHolder>() {

	override fun getItemCount(): Int {
		return items.size
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
		return ViewHolder(parent.inflate(R.layout.item_profile_admin, false))
	}

	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		val item = items[position]

		holder.textView.text = item.title
		holder.imageViewIcon.setImageResource(item.icon)

		// The listener is replaced each time a recycled view is rebound, so it always refers to
		// the item currently shown.
		holder.view.setOnClickListener { selectionHandler(item) }
	}

	class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
		val imageViewIcon: ImageView = view.findViewById(R.id.imageViewIcon)
		val textView: TextView = view.findViewById(R.id.textView)
	}
}
