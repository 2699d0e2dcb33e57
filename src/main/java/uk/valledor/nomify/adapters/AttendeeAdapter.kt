/*
 * Shows users attending an event. Each row has the user's avatar, loaded through PicassoHelper
 * into a rounded image, with the user's name beside it. Rows have no click handling.
 */
package uk.valledor.nomify.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.inflate
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.utilities.PicassoHelper

class AttendeeAdapter(val items: List<User>) : RecyclerView.Adapter<AttendeeAdapter.ViewHolder>() {
    override fun getItemCount(): Int {
        return items.count()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_event_attendee, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Inside apply, the user's avatar and name are read without qualification, while the
        // holder's fields stay explicit.
        items[position].apply {
            PicassoHelper.load(avatar, holder.imageView)
            holder.textViewName.text = name
        }
    }

    /**
     * Looks up both views once, when the row is created, so binding only has to assign content.
     */
    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val textViewName: TextView = view.findViewById(R.id.textViewName)
        val imageView: RoundedImageView = view.findViewById(R.id.imageViewUser)
    }
}
