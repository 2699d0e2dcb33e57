/*
 * Binds one Star to a list row by loading the sender's avatar and the reason icon, filling the
 * name and reason text, showing or hiding the message and wiring an avatar tap to open the
 * sender's profile. The views are looked up once per holder and reused on each display call for a
 * recycled row.
 */
package uk.valledor.nomify.holders

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso

import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.showProfile
import uk.valledor.nomify.models.misc.Star
import uk.valledor.nomify.network.SessionData
import uk.valledor.nomify.utilities.PicassoHelper

class ProfileStarViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

    val textViewName: TextView = view.findViewById(R.id.textViewUser)
    val textViewReason: TextView = view.findViewById(R.id.textViewReason)
    val imageViewReason: ImageView = view.findViewById(R.id.imageViewReason)
    val imageViewUser: RoundedImageView = view.findViewById(R.id.imageViewSender)
    val textViewMessage: TextView = view.findViewById(R.id.textViewMessage)
    val notchView: ImageView = view.findViewById(R.id.imageViewNotch)

    fun display(star: Star) {
        PicassoHelper.load(star.user.avatar, imageViewUser)
        Picasso.get().load(star.reason.icon).into(imageViewReason)

        textViewName.text = star.user.name
        textViewReason.text = star.reason.reason
        val message = star.message?.message
        // A null or empty message hides the text view; any other message is shown with surrounding
        // whitespace trimmed.
        if (message.isNullOrEmpty()) {
            textViewMessage.isGone = true
        } else {
            textViewMessage.text = message.trim()
            textViewMessage.isVisible = true
        }
        // The notch copies the message's visibility, so it must run after the branch above has set
        // it.
        notchView.isGone = textViewMessage.isGone

        // Each call replaces the listener from the row's previous binding, so a tap acts on the
        // current star.
        imageViewUser.setOnClickListener {
            // Tapping your own avatar does not open a profile
            if (star.user.id != SessionData.user?.id) {
                view.context.showProfile(star.user)
            }
        }
    }
}
