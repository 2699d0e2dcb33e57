/*
 * Opens ProfileActivity unless the profile feature is off in the standard config. When a user is
 * given, it is passed as a CBOR byte array under "profile". If the context leads to an Activity,
 * the launch uses a scene-transition animation from that activity; otherwise it uses ContextCompat
 * with no options.
 */
package uk.valledor.nomify.extensions

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.encodeToByteArray
import uk.valledor.nomify.activities.ProfileActivity
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.models.core.User

fun Context.showProfile(profile: User? = null) {
    if (!Config.standard.profile.isActive) {
        return
    }
    val profileIntent = Intent(this, ProfileActivity::class.java)
    profile?.let {
        profileIntent.putExtra("profile", Cbor.encodeToByteArray(it))
    }
    maybeGetActivity().let { activity ->
        if (activity != null) {
            activity.startActivity(profileIntent, ActivityOptions.makeSceneTransitionAnimation(activity).toBundle())
        } else {
            ContextCompat.startActivity(this, profileIntent, null)
        }
    }
}
