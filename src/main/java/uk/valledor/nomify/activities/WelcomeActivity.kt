/*
 * Runs onboarding as a chain of steps in one frame: welcome, then name, then password, then users
 * for admins only. Each later step replaces the one before and is pushed onto the back stack.
 * currentFragment works out the current step by checking which lazily built fragment is added.
 * nextScreen maps that step to the next one, or, when no step follows, opens MainActivity.
 * onCreate also hands an optional password extra to the password step and starts a locations
 * request.
 */
package uk.valledor.nomify.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import uk.valledor.nomify.R
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.extensions.addFragment
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.extensions.replaceFragment
import uk.valledor.nomify.fragments.welcome.WelcomeFragment
import uk.valledor.nomify.fragments.welcome.WelcomeNameFragment
import uk.valledor.nomify.fragments.welcome.WelcomePasswordFragment
import uk.valledor.nomify.fragments.welcome.WelcomeUsersFragment
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.network.SessionData

class WelcomeActivity : AppCompatActivity() {

    private val welcomeFragment by lazy { WelcomeFragment.newInstance() }

    private val nameFragment by lazy { WelcomeNameFragment.newInstance() }

    private val passwordFragment by lazy { WelcomePasswordFragment.newInstance() }

    private val usersFragment by lazy { WelcomeUsersFragment.newInstance() }

    /**
     * The first added fragment in this order wins. When none of the first three is added, the
     * getter returns usersFragment even if that one is not added either.
     */
    private val currentFragment: Fragment
        get() = when {
            welcomeFragment.isAdded -> welcomeFragment
            nameFragment.isAdded -> nameFragment
            passwordFragment.isAdded -> passwordFragment
            else -> usersFragment
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(Config.standard.color.themeId)
        setContentView(R.layout.activity_welcome)
        addFragment(welcomeFragment, R.id.fragmentFrame)

        // The password is set here, before its step is shown, because the same lazy instance is
        // reused when nextScreen reaches it.
        intent.getStringExtra("welcome_password")?.let {
            passwordFragment.password = it
        }

        window.navigationBarColor = getThemeColor(this, R.attr.backgroundLight)
        window.statusBarColor = getThemeColor(this, R.attr.backgroundLight)

        refresh()
    }

    fun nextScreen() {
        val nextFragment = when (currentFragment) {
            welcomeFragment -> nameFragment
            nameFragment -> passwordFragment
            // Non-admins get null after the password step, so they go straight to the main
            // activity.
            passwordFragment -> if (SessionData.isAdmin()) usersFragment else null
            else -> null
        }

        nextFragment?.let {
            replaceFragment(it, R.id.fragmentFrame, addToBackStack = true)
        } ?: run {
            goToMainActivity()
        }
    }

    fun goToMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        // Calling finish takes this activity off the task, so pressing back in MainActivity does
        // not return to onboarding.
        finish()
    }

    private fun refresh() {
        // The callback is empty, so nothing in this activity uses the response.
        Network.locations.get { }
    }
}
