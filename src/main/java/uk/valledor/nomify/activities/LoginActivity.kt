/*
 * Hosts the signed-out screens in one frame: splash, login, sign-up, company sign-up and password
 * reset. Each fragment is created lazily on first use and the same instance is reused on every
 * later switch to that screen. Fragments and other callers move between screens through the public
 * present and goToLoginFragment methods. setLoginMessage lets a message reach the login screen
 * even before that screen has been added.
 */
package uk.valledor.nomify.activities

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import uk.valledor.nomify.App
import uk.valledor.nomify.Flavor
import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.addFragment
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.extensions.replaceFragment
import uk.valledor.nomify.fragments.login.CompanySignUpFragment
import uk.valledor.nomify.fragments.login.LoginFragment
import uk.valledor.nomify.fragments.login.PasswordResetFragment
import uk.valledor.nomify.fragments.login.SignUpFragment
import uk.valledor.nomify.fragments.login.SplashFragment

class LoginActivity : AppCompatActivity() {
    /**
     * These listeners are handed to the login and sign-up fragments so their links can open the
     * reset and company sign-up screens without calling back into this activity directly.
     */
    private val resetListener = View.OnClickListener {
        this.replaceFragment(fragmentReset, R.id.fragmentFrame, true)
    }
    private val companySignUpListener = View.OnClickListener {
        this.replaceFragment(fragmentCompanySignUp, R.id.fragmentFrame, true)
    }

    private val fragmentLogin by lazy { LoginFragment.newInstance(resetListener) }
    private val fragmentSignUp by lazy { SignUpFragment.newInstance(companySignUpListener) }
    private val fragmentReset by lazy { PasswordResetFragment.newInstance() }
    private val fragmentCompanySignUp by lazy { CompanySignUpFragment.newInstance() }
    private val fragmentSplash by lazy { SplashFragment.newInstance() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTheme(if (App.flavor == Flavor.NOMIFY) R.style.AppTheme_Default else R.style.AppTheme_StaffLeave)

        setContentView(R.layout.activity_login)

        // The splash is added only on a fresh start; after recreation the fragment manager
        // restores the existing fragments, and adding again would stack a duplicate.
        if (savedInstanceState == null) this.addFragment(
            fragmentSplash,
            R.id.fragmentFrame
        )

        window.navigationBarColor = getThemeColor(R.attr.primary)
        window.statusBarColor = getThemeColor(R.attr.primary)
    }

    fun setLoginMessage(text: String) {
        if (fragmentLogin.isAdded) {
            fragmentLogin.setMessage(text)
        } else {
            // Deliver the message once the login fragment has been added
            supportFragmentManager.addOnBackStackChangedListener(object :
                FragmentManager.OnBackStackChangedListener {
                override fun onBackStackChanged() {
                    supportFragmentManager.removeOnBackStackChangedListener(this)
                    setLoginMessage(text)
                }
            })
        }
    }

    fun goToLoginFragment(text: String? = null, pop: Boolean = false) {
        if (text == null) {
            if (pop) {
                // Popping inclusively to the entry at index 1 leaves only the first back stack
                // entry, so at least two entries must exist, otherwise getBackStackEntryAt throws.
                val firstEntry = supportFragmentManager.getBackStackEntryAt(1)
                supportFragmentManager.popBackStackImmediate(
                    firstEntry.id,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE
                )
            } else {
                presentLoginFragment()
            }
        } else {
            if (pop) {
                val firstEntry = supportFragmentManager.getBackStackEntryAt(1)
                supportFragmentManager.popBackStackImmediate(
                    firstEntry.id,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE
                )
            } else {
                presentLoginFragment()
            }
            // The message is set after navigating, so a login fragment that isn't added yet
            // receives it once the back stack changes.
            setLoginMessage(text)
        }
    }

    fun presentResetFragment() {
        this.replaceFragment(fragmentReset, R.id.fragmentFrame, true)
    }

    fun presentLoginFragment() {
        this.replaceFragment(fragmentLogin, R.id.fragmentFrame, true)
    }

    fun presentSignupFragment() {
        this.replaceFragment(fragmentSignUp, R.id.fragmentFrame, true)
    }

    fun presentCompanyFragment() {
        this.replaceFragment(fragmentCompanySignUp, R.id.fragmentFrame, true)
    }
}
