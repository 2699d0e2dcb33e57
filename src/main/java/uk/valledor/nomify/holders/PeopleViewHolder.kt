/*
 * Binds one user row in a people list: avatar, display name, department, contact buttons, status
 * badge and a selection tick. bind fills the row from a User and a flag passed by the caller.
 * setSelected changes only the tick, so selection can change without rebinding the row.
 */
package uk.valledor.nomify.holders

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton

import com.makeramen.roundedimageview.RoundedImageView

import uk.valledor.nomify.R
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.extensions.showProfile
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.models.misc.imageId
import uk.valledor.nomify.utilities.PicassoHelper

class PeopleViewHolder(view: View) : PeopleBaseViewHolder(view) {

    val imageViewUser = view.findViewById<RoundedImageView>(R.id.imageView)
    val textViewName = view.findViewById<TextView>(R.id.textViewName)
    val textViewDepartment = view.findViewById<TextView>(R.id.textViewDepartment)
    val buttonPhone = view.findViewById<AppCompatImageButton>(R.id.buttonPhone)
    val buttonEmail = view.findViewById<AppCompatImageButton>(R.id.buttonEmail)
    val imageViewTick = view.findViewById<ImageView>(R.id.imageViewTick)
    val layoutStatus = view.findViewById<FrameLayout>(R.id.layoutStatus)
    val imageViewStatus = view.findViewById<ImageView>(R.id.imageViewStatus)

    /**
     * Visibility of the department, contact buttons and status is set both ways on each call, so
     * nothing shown for an earlier user remains. The tick is left to setSelected.
     */
    fun bind(user: User, contactButtonsEnabled: Boolean) {
        PicassoHelper.load(user.avatar, imageViewUser)

        imageViewUser.setOnClickListener { view.context.showProfile(user) }

        // A blank name, such as one made only of spaces, falls back to the email address.
        if (user.name.isBlank()) {
            textViewName.text = user.email
        } else {
            textViewName.text = user.name
        }
        textViewDepartment.text = user.department?.name
        // The view is hidden only when the department or its name is null; an empty name still
        // leaves it visible.
        textViewDepartment.visibility = if (user.department?.name != null) View.VISIBLE else View.GONE

        // Each contact button needs both a non-blank value and the caller's flag. When the flag is
        // false, both buttons are hidden whatever the data.
        buttonEmail.visibility = if (!user.email.isNullOrBlank() && contactButtonsEnabled) View.VISIBLE else View.GONE
        buttonPhone.visibility = if (!user.phone.isNullOrBlank() && contactButtonsEnabled) View.VISIBLE else View.GONE

        // The badge shows only if the user has a status and the status option is on in the
        // standard profile config.
        layoutStatus.visibility = if (user.status != null && Config.standard.profile.status) View.VISIBLE else View.GONE
        // If the status maps to no image id, the image view keeps its current drawable.
        user.status?.imageId?.let { imageViewStatus.setImageResource(it) }

        // Inactive users are drawn at half opacity, while the buttons and status badge stay fully
        // opaque.
        val alpha = if (user.isActive) 1.0f else 0.5f

        imageViewUser.alpha = alpha
        textViewName.alpha = alpha
        textViewDepartment.alpha = alpha
    }

    fun setSelected(isSelected: Boolean) {
        imageViewTick.visibility = if (isSelected) View.VISIBLE else View.GONE
    }
}
