/*
 * Runs the avatar and profile-picture flow for one user's screen. The click listener offers
 * library pictures and/or avatars, as enabled in Config, when the session user is the shown user.
 * For any other user it offers only avatar selection. Library choice starts an image chooser
 * through the fragment. The host must pass its onActivityResult here, so that the bitmap can be
 * loaded and ProfilePictureFragment presented. Both fragments report the result through
 * avatarChangeListener.
 */
package uk.valledor.nomify.utilities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View

import uk.valledor.nomify.activities.BaseFragmentActivity
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.fragments.profile.AvatarFragment
import uk.valledor.nomify.fragments.profile.ProfilePictureFragment
import uk.valledor.nomify.models.core.Avatar
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.network.SessionData

class AvatarSelectionHelper(private val activity: BaseFragmentActivity,
                            private val fragment: BaseFragment,
                            private val avatarChangeListener: (profilePicture: Avatar) -> Unit,
                            private val user: User) {

    /**
     * Created on first use, then the same instance is presented every time.
     */
    private val avatarFragment: AvatarFragment by lazy {
        val f = AvatarFragment.newInstance(user)
        f.listener = avatarChangeListener
        return@lazy f
    }

    var avatarButtonListener = View.OnClickListener { view ->
        if (SessionData.user?.id == user.id){
            showAvatarChoice(view)
        } else {
            if(Config.standard.profile.avatars) {
                showAvatarSelection()
            }
        }
    }

    /**
     * Request codes other than Params.IMAGE_REQUEST are ignored.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?){
        // 4 is the request code used for the image picker
        if (requestCode == Params.IMAGE_REQUEST) {
            if (data == null) {
                return
            }
            // A missing URI or an unloadable bitmap ends the flow silently.
            val path: Uri = data.data ?: return
            val bitmap = BitmapLoader.from(path, activity) ?: return
            val profilePictureFragment = ProfilePictureFragment.newInstance(bitmap)
            profilePictureFragment.listener = avatarChangeListener
            activity.presentFragment(profilePictureFragment)
        }
    }

    private fun showAvatarChoice(view: View){
        val pictures = Config.standard.profile.pictures
        val avatars = Config.standard.profile.avatars
        // The labels also serve as keys in the when blocks below and in the popup callback, so
        // they must match exactly.
        val options = if(pictures && avatars) listOf("Choose From Library", "Select Avatar") else {
            if (pictures) listOf("Choose From Library")
            else if (avatars) listOf("Select Avatar")
            else listOf()
        }
        // With no options a click does nothing, and with one option that action runs directly
        // without a popup.
        when(options.count()){
            0 -> {
                // Do nothing
            }
            1 -> {
                when(options.first()){
                    "Choose From Library" -> {showProfilePictureSelection(view)}
                    "Select Avatar" -> {showAvatarSelection()}
                }
            }
            else -> {
                MenuHelper.showPopup(view, options) { title, _ ->
                    when(title){
                        "Select Avatar" -> {showAvatarSelection()}
                        "Choose From Library" -> {showProfilePictureSelection(view)}
                    }
                }
            }
        }
    }

    private fun showProfilePictureSelection(view: View){
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        try {
            // Started through the fragment, so the result arrives in the fragment's
            // onActivityResult.
            fragment.startActivityForResult(Intent.createChooser(intent, "Select Image"), Params.IMAGE_REQUEST)
        } catch(e: ActivityNotFoundException){
            // When no app can pick images, the user gets a snackbar instead of a crash.
            Log.w("@ProfileEditFragment", "Cannot open image selection activity", e)
            Snack.show(view, "No image selection app found")
        }
    }

    private fun showAvatarSelection(){
        activity.presentFragment(avatarFragment)
    }
}
