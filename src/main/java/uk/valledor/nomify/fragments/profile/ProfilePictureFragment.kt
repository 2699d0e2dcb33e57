/*
 * Previews a bitmap handed in through newInstance and, when Save is tapped, uploads it as the
 * user's avatar with Network.profile.putProfilePicture. When the response holds a user, that user
 * replaces SessionData.user, the new avatar goes to listener and the fragment unwinds; otherwise a
 * snackbar shows the error. The bitmap must be set before the view is created, because
 * onViewCreated reads it only once.
 */
package uk.valledor.nomify.fragments.profile

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.makeramen.roundedimageview.RoundedImageView

import me.zhanghai.android.materialprogressbar.MaterialProgressBar

import uk.valledor.nomify.R
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.models.core.Avatar
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.network.SessionData
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.errorMessage

class ProfilePictureFragment : BaseFragment() {
    /**
     * Set by the caller; it is invoked only when the uploaded user comes back with an avatar.
     */
    var listener: ((Avatar) -> Unit)? = null

    override val barConfig: CustomBarConfig = CustomBarConfig(
        title = "Upload Avatar",
        leftIcon = R.drawable.ic_arrow_left,
        leftListener = { fragmentManager?.popBackStack() },
        rightText = "Save",
        rightListener = { save() }
    )

    var bitmap: Bitmap? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_profile_picture, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RoundedImageView>(R.id.imageView).setImageBitmap(bitmap)
    }

    private fun save() {
        // With no bitmap, Save just leaves the screen and sends no request.
        if (bitmap == null) {
            baseActivity?.unwindFragment()
            return
        }

        requireView().findViewById<MaterialProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        // The let block passes a non-null copy of the mutable property to the upload call.
        bitmap?.let {
            Network.profile.putProfilePicture(it) { (user, error) ->
                view?.findViewById<MaterialProgressBar>(R.id.progressBar)?.visibility =
                    View.GONE
                // Success is judged by a non-null user rather than by a flag. A user without an
                // avatar still replaces the session user and unwinds, but the listener is not
                // called.
                if (user != null) {
                    SessionData.user = user
                    user.avatar?.let {
                        listener?.invoke(it)
                    }
                    baseActivity?.unwindFragment()
                } else {
                    Snack.show(
                        view,
                        error ?: errorMessage("update", "profile picture")
                    )
                }
            }

        }
    }


    companion object {
        fun newInstance(bitmap: Bitmap) = ProfilePictureFragment().apply {
            this.bitmap = bitmap
        }
    }
}
