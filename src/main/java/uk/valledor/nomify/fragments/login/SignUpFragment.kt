/*
 * Registers a new account from a single email address. onViewCreated wires the login, sign-up and
 * company buttons, adds a layout listener that hides elements on short layouts and creates the
 * LoginStore. A sign-up tap validates the field, spins the button and posts the email through
 * Network.profile.postRegister. The callback stops the spinner, then either saves the email and
 * returns LoginActivity to its login screen with a message, or shows a snackbar. The company
 * button uses the listener that newInstance supplied, or the LoginActivity default otherwise.
 */
package uk.valledor.nomify.fragments.login

import android.os.Bundle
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
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.utilities.LoginStore
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.TextValidator
import uk.valledor.nomify.utilities.Units
import uk.valledor.nomify.utilities.errorMessage

class SignUpFragment : Fragment() {

    companion object {
        /**
         * Sets the company button's listener. A fragment the system recreates (after a rotation,
         * say) is built without it and asks its LoginActivity for the company sign-up instead.
         */
        fun newInstance(companyClickListener: View.OnClickListener): SignUpFragment {
            val fragment = SignUpFragment()
            fragment.companySignUpClickListener = companyClickListener
            return fragment
        }
    }

    /**
     * This default is used when no listener was supplied. The safe cast makes the tap do nothing
     * when the host is not a LoginActivity.
     */
    private var companySignUpClickListener = View.OnClickListener { (activity as? LoginActivity)?.presentCompanyFragment() }

    override fun onResume() {
        super.onResume()

        NomAnalytics.setScreenName(this, "SignUpFragment")
    }

    /**
     * Assigned in onViewCreated; the sign-up callback saves the email through it with a safe call.
     */
    var store: LoginStore? = null
    val registrationSuccess = "Registration successful, please check your emails for your new password."

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sign_up, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.buttonLogin).setOnClickListener(loginClickListener)
        requireView().findViewById<CircularProgressButton>(R.id.buttonSignup).setOnClickListener(signupClickListener)
        requireView().findViewById<TextView>(R.id.buttonCompany).apply {
            // The listener is read at this point, so a replacement from newInstance must already
            // be assigned, which holds because newInstance sets it straight after construction.
            setOnClickListener(companySignUpClickListener)
        }
        // Runs on every layout pass, so all three height-dependent elements are updated whenever
        // the view's height changes.
        view.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

        store = LoginStore(view.context)
    }

    private val loginClickListener = View.OnClickListener {
        (this.activity as AppCompatActivity).supportFragmentManager.popBackStack()
    }

    private val signupClickListener = View.OnClickListener {
        // A failed check has already shown a snackbar, so the tap simply ends here without
        // starting the spinner.
        if (!validate()) return@OnClickListener

        requireView().findViewById<CircularProgressButton>(R.id.buttonSignup).startAnimation()

        val email = requireView().findViewById<EditText>(R.id.editTextEmail).text.toString()

        // response.isSuccess picks the branch. The button is reached through view?. because the
        // view may be destroyed before the reply arrives.
        Network.profile.postRegister(email) { response ->
            view?.findViewById<CircularProgressButton>(R.id.buttonSignup)?.revertAnimation()

            // On success a non-null response.error replaces registrationSuccess as the login
            // screen's message. Unlike the reset flow, goToLoginFragment gets no second argument
            // here.
            if (response.isSuccess) {
                store?.save(email)
                (this.activity as? LoginActivity)?.goToLoginFragment(response.error ?: registrationSuccess)
                NomAnalytics.logSignup(this.context)
            }
            else {
                // When the response carries no error text, a generic message built by errorMessage
                // is shown instead.
                Snack.show(view, response.error ?: errorMessage("create", "account"))
            }
        }
    }

    private fun validate(): Boolean {
        // This uses the same TextValidator(3) check as the password reset screen, but with a
        // prompt that asks for a work email.
        val check = TextValidator(3).check(requireView().findViewById<EditText>(R.id.editTextEmail))

        if (!check) Snack.show(this.view, "Please enter your work email address")

        return check
    }

    // Hides secondary elements when the layout is too short to fit them
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        // Returns early when the view or context is gone, so the lookups below never run on a
        // detached fragment.
        val viewHeight = this.view?.height ?: return@OnGlobalLayoutListener
        val context = this.context ?: return@OnGlobalLayoutListener
        val deviceHeight = Units.convertPixelsToDp(viewHeight, context)

        val visibility = if (deviceHeight < 340.toFloat()) View.GONE else View.VISIBLE

        requireView().findViewById<ImageView>(R.id.textViewLogo).visibility = visibility
        requireView().findViewById<TextView>(R.id.buttonLogin).visibility = visibility

        // With two thresholds, a converted height of 400 keeps the logo and login button but hides
        // the company button. Below 340 all three are hidden, and at 420 or more all three show.
        val visibilityCompany = if (deviceHeight < 420.toFloat()) View.GONE else View.VISIBLE

        requireView().findViewById<TextView>(R.id.buttonCompany).visibility = visibilityCompany
    }

}
