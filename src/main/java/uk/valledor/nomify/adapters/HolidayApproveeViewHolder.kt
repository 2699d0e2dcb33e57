/*
 * Fills a simple user row with the avatar loaded through PicassoHelper, the user's name and the
 * department name.
 */
package uk.valledor.nomify.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import uk.valledor.nomify.R
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.utilities.PicassoHelper

class HolidayApproveeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val imageViewUser = view.findViewById<RoundedImageView>(R.id.imageView)
    val textViewName = view.findViewById<TextView>(R.id.textViewName)
    val textViewDepartment = view.findViewById<TextView>(R.id.textViewDepartment)

    fun bind(user: User) {
            PicassoHelper.load(user.avatar, imageViewUser)
            textViewName.text = user.name
            // A user without a department gives null here, which leaves the TextView showing no
            // text.
            textViewDepartment.text = user.department?.name
    }
}
