/*
 * Shows the company sign-up form and registers a new company from its email and name fields.
 * onViewCreated wires the back and sign-up buttons, attaches a layout listener and creates the
 * LoginStore, so store stays null until the view exists. A sign-up tap runs validate first and
 * posts to Network.account only if it passes. On success the email is saved to the store and the
 * host LoginActivity is asked to return to the login screen with a message; on failure a snackbar
 * shows. The layout listener hides the logo and back button whenever the view is too short.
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

class CompanySignUpFragment : Fragment() {

    companion object {
        fun newInstance() = CompanySignUpFragment()
    }

    /**
     * Created in onViewCreated and null before then, hence the safe calls on it.
     */
    var store: LoginStore? = null

    private val registrationSuccess = "Company registration successful, please check your emails for your new password."

    override fun onResume() {
        super.onResume()
        NomAnalytics.setScreenName(this, "CompanySignUpFragment")
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_company_sign_up, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.buttonBack).setOnClickListener(backClickListener)
        view.findViewById<CircularProgressButton>(R.id.buttonSignup).setOnClickListener(signupClickListener)

        view.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

        store = LoginStore(view.context)
    }

    private val backClickListener = View.OnClickListener {
        (activity as AppCompatActivity).supportFragmentManager.popBackStack()
    }

    private val signupClickListener = View.OnClickListener {
        // Nothing is sent unless both fields pass; validate has already shown its snackbar when it
        // returns false.
        if (!validate())
            return@OnClickListener

        val email = view!!.findViewById<EditText>(R.id.editTextEmail).text.toString()
        val company = view!!.findViewById<EditText>(R.id.editTextCompanyName).text.toString()

        Network.account.postNewCompany(email, company, {
            if (it.isSuccess) {
                // LoginFragment's onResume writes store.email into its username field whenever it
                // differs from what it last wrote there.
                store?.save(email)

                (activity as? LoginActivity)?.goToLoginFragment(it.error ?: registrationSuccess)

                NomAnalytics.logCompanySignup(context, company)
            } else {
                Snack.show(view, it.error ?: errorMessage("create", "company"))
            }
        })
    }

    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        if (view != null) {
            val headerViewHeightDp = Units.convertPixelsToDp(view!!.height, context ?: return@OnGlobalLayoutListener)
            // Runs on every layout pass, for example when the keyboard opens. Below 340 dp tall
            // both header views are removed from the layout, and they come back once the height
            // reaches 340 dp or more.
            val headerVisibility = if (headerViewHeightDp >= 340) View.VISIBLE else View.GONE

            view!!.findViewById<ImageView>(R.id.textViewLogo).visibility = headerVisibility
            view!!.findViewById<TextView>(R.id.buttonBack).visibility = headerVisibility
        }
    }

    private fun validate(): Boolean {
        val validator = TextValidator(2)
        val emailOk = validator.check(view!!.findViewById(R.id.editTextEmail))

        val companyOk = validator.check(view!!.findViewById(R.id.editTextCompanyName))

        // One validator checks both fields; when both fail, a single combined message is shown
        // instead of two.
        val message = when {
            !companyOk && !emailOk -> "Please enter your company name and a valid work email address"
            !emailOk -> "Please enter a valid work email address"
            !companyOk -> "Please enter your company name"
            else -> ""
        }

        if (message.isNotEmpty()) {
            Snack.show(view, message)
        }

        return message.isEmpty()
    }
}
