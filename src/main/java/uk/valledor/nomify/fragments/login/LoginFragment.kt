/*
 * Shows the login form, authenticates the entered credentials and moves the user on once the
 * session data is loaded. onViewCreated wires the login, back and reset buttons, the layout
 * listener and the LoginStore, and onResume later fills the username from that store. A login tap
 * validates, starts the button's spinner and calls the token manager. Success saves the email,
 * refreshes SessionData, then opens MainActivity or WelcomeActivity and finishes the host
 * activity; failure stops the spinner and shows a snackbar. The layout listener hides header
 * controls in two height stages.
 */
package uk.valledor.nomify.fragments.login

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.apachat.loadingbutton.core.customViews.CircularProgressButton
import uk.valledor.nomify.R
import uk.valledor.nomify.activities.LoginActivity
import uk.valledor.nomify.activities.MainActivity
import uk.valledor.nomify.activities.WelcomeActivity
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.network.SessionData
import uk.valledor.nomify.utilities.LoginStore
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.TextValidator
import uk.valledor.nomify.utilities.Units
import uk.valledor.nomify.utilities.errorMessage

class LoginFragment : Fragment() {

    companion object {
        /**
         * Sets the reset button's listener. A fragment the system recreates (after a rotation, say)
         * is built without it and asks its LoginActivity for the reset screen instead.
         */
        fun newInstance(resetClickListener: View.OnClickListener): LoginFragment {
            val fragment = LoginFragment()
            fragment.resetClickListener = resetClickListener
            return fragment
        }
    }

    /**
     * Created in onViewCreated, so it is null before the view exists.
     */
    private var store: LoginStore? = null
    /**
     * Records the email last written into the username field from the store, so that text the user
     * has typed since is not overwritten.
     */
    private var textSetFromLoginStore: String? = null

    /**
     * Used when the fragment is built without newInstance's listener; does nothing if the host is
     * not a LoginActivity.
     */
    private var resetClickListener = View.OnClickListener { (activity as? LoginActivity)?.presentResetFragment() }

    override fun onResume() {
        super.onResume()
        NomAnalytics.setScreenName(this, "LoginFragment")

        val email = store?.email

        // Example: on the first resume the stored "a@b" is written and recorded. The user then
        // edits the field, and on the next resume the store still holds "a@b", so the edit is
        // kept. If the store later holds a different address, the field is replaced.
        if (textSetFromLoginStore == null || textSetFromLoginStore != email) {
            view!!.findViewById<EditText>(R.id.editTextUsername).setText(email)
            textSetFromLoginStore = email
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<CircularProgressButton>(R.id.buttonLogin).setOnClickListener(loginClickListener)
        requireView().findViewById<TextView>(R.id.buttonBack).setOnClickListener(backClickListener)
        // resetClickListener must already be set, as newInstance does, because it is read here
        // when the view is created; replacing it afterwards would not change the button.
        requireView().findViewById<TextView>(R.id.buttonReset).setOnClickListener(resetClickListener)

        view.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        store = LoginStore(view.context)
    }

    private val loginClickListener = View.OnClickListener {
        if (!validate()) {
            return@OnClickListener
        }
        // The spinner starts only after validation passes. Each outcome path below reverts it, the
        // success path only once the session refresh answers.
        view!!.findViewById<CircularProgressButton>(R.id.buttonLogin).startAnimation()

        val password = view!!.findViewById<EditText>(R.id.editTextPassword).text.toString()
        val username = view!!.findViewById<EditText>(R.id.editTextUsername).text.toString()

        Network.core.tokenManager.authUser(username, password, { success ->
            if (success == true) {
                handleSuccessfulLogin(username, password)
            } else {
                handleFailedLogin()
            }
        })
    }

    private val backClickListener = View.OnClickListener {
        (activity as AppCompatActivity).supportFragmentManager.popBackStack()
    }

    fun setMessage(text: String) {
        Log.i("@LoginFragment", "setMessage ${text}")
        // Needs the view to exist; calling this before onCreateView or after the view is destroyed
        // throws.
        view!!.findViewById<TextView>(R.id.textViewMessage)?.text = text
    }

    /** Listener called when view is redrawn - for example, when keyboard is presented.
     * Hides unnecessary interface elements when layout is small. */
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        if (view != null) {
            val headerViewHeightDp = Units.convertPixelsToDp(view!!.height, context ?: return@OnGlobalLayoutListener)
            // The thresholds are staged. At 420 dp the logo and back button show but reset is
            // hidden, and everything shows only from 500 dp.
            val visibility = if (headerViewHeightDp >= 420) View.VISIBLE else View.GONE

            view!!.findViewById<ImageView>(R.id.textViewLogo).visibility = visibility
            view!!.findViewById<TextView>(R.id.buttonBack).visibility = visibility
            view!!.findViewById<TextView>(R.id.buttonReset).visibility = if (headerViewHeightDp >= 500) View.VISIBLE else View.GONE
        }
    }

    private fun validate(): Boolean {
        // Username and password use separate validators built with 2 and 8; when both fail, one
        // combined message replaces the two single ones.
        val emailValidator = TextValidator(2)
        val emailOk = emailValidator.check(view!!.findViewById(R.id.editTextUsername))

        val passwordValidator = TextValidator(8)
        val passwordOk = passwordValidator.check(view!!.findViewById(R.id.editTextPassword))

        val message = when {
            !emailOk && !passwordOk -> "Please enter your work email address and password"
            !emailOk -> "Please enter a valid work email address"
            !passwordOk -> "Please enter your password"
            else -> ""
        }

        if (message.isNotEmpty()) {
            Snack.show(view, message)
        }

        return message.isEmpty()
    }

    internal fun handleSuccessfulLogin(username: String, password: String? = null) {
        /** Saves the email in login store, and refreshes the session data. If successful,
         * takes the user through to MainActivity, or to WelcomeActivity if welcome isn't complete. */

        store?.save(username)

        // The email is saved before the refresh, so it stays stored even if loading the account
        // details fails.
        SessionData.refreshData { success ->
            view?.findViewById<CircularProgressButton>(R.id.buttonLogin)?.revertAnimation()

            // The spinner was stopped above in both cases, through view?. because the view may be
            // gone by the time this answer arrives.
            if (success) {
                SessionData.company?.let { NomAnalytics.logLogin(context, it) }
                // Left for good before the answer (e.g. back to the splash): nothing to move on from.
                activity ?: return@refreshData

                val nextIntent = if (SessionData.user?.isWelcomeComplete == true) {
                    Intent(context, MainActivity::class.java)
                } else {
                    Log.i("@LoginFragment", "login & session load success, showing welcome, SessionData.user: ${SessionData.user}")

                    val intent = Intent(context, WelcomeActivity::class.java)
                    // The password is forwarded to the welcome screen only when the caller
                    // supplied one; the default is null.
                    password?.let {
                        intent.putExtra("welcome_password", password)
                    }

                    intent
                }

                startActivity(nextIntent)
                // Finishing the host activity removes the login screens from the back stack once
                // the next screen starts.
                activity?.finish()
            } else {
                // On a failed refresh the user stays on this screen with the email already saved.
                Snack.show(view, errorMessage("load", "account details"))
            }
        }
    }

    internal fun handleFailedLogin() {
        view?.findViewById<CircularProgressButton>(R.id.buttonLogin)?.revertAnimation()
        Snack.show(view, "We couldn't log you in, please check your details or connection and try again.")
    }


}
