/*
 * Binds a nomination row with the recipient's avatar, name, department and award name. A click on
 * the row goes to the caller's listener along with the nomination, while a tap on the avatar opens
 * the recipient's profile instead.
 */
package uk.valledor.nomify.holders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.makeramen.roundedimageview.RoundedImageView

import uk.valledor.nomify.R
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.extensions.showProfile
import uk.valledor.nomify.models.nominations.Nomination
import uk.valledor.nomify.utilities.PicassoHelper

class NominationViewHolder(val view: View): RecyclerView.ViewHolder(view) {

    val imageViewUser: RoundedImageView = view.findViewById(R.id.imageViewUser)
    val textViewName: TextView = view.findViewById(R.id.textViewUser)
    val textViewDepartment: TextView = view.findViewById(R.id.textViewDepartment)
    val textViewAward: TextView = view.findViewById(R.id.textViewAward)

    fun bind(nomination: Nomination, listener: (View, Nomination) -> Unit) {

        PicassoHelper.load(
            nomination.recipient.avatar,
            imageViewUser
        )

        textViewName.text = nomination.recipient.name
        // Department and award may be null. The text is then set to null, and the TextView shows
        // nothing.
        textViewDepartment.text = nomination.recipient.department?.name
        textViewAward.text = nomination.award?.name

        view.isClickable = Config.standard.nominations.permissions.edit
        view.setOnClickListener { listener(it, nomination) }
        // The avatar has its own listener, which takes its taps, so they do not reach the row's
        // listener.
        imageViewUser.setOnClickListener {
            view.context.showProfile(nomination.recipient)
        }
    }

}
