/*
 * Shows one user's profile in a single fragment. The user is decoded from CBOR bytes in the
 * "profile" extra or, without that extra, taken from the signed-in session. With neither, the
 * activity finishes without adding a fragment.
 */
package uk.valledor.nomify.activities

import android.os.Bundle
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.decodeFromByteArray
import uk.valledor.nomify.R
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.extensions.replaceFragment
import uk.valledor.nomify.fragments.profile.ProfileFragment
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.network.SessionData

class ProfileActivity : BaseFragmentActivity() {

    lateinit var profileFragment: ProfileFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(Config.standard.color.themeId)
        setContentView(R.layout.activity_profile)

        val user = if (intent.hasExtra("profile")) {
            val byteArray = intent.getByteArrayExtra("profile")
            Cbor.decodeFromByteArray<User>(byteArray!!)
        } else {
            // The return leaves onCreate with profileFragment still unset, and reading a lateinit
            // property in that state throws.
            SessionData.user ?: run {
                finish()
                return
            }
        }

        profileFragment = ProfileFragment.newInstance(user)
        replaceFragment(profileFragment, R.id.fragmentFrame)

        window.navigationBarColor = getThemeColor(this, R.attr.backgroundLight)
        window.statusBarColor = getThemeColor(this, R.attr.backgroundLight)
    }
}
