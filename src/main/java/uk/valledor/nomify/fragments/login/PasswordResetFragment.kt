/*
 * Collects an email address and asks the server to send a password reset link to it. onViewCreated
 * attaches the click listeners, shows the explanation text, registers a global layout listener and
 * creates the LoginStore that the reset callback later writes to. A reset tap validates the field,
 * starts the button's spinner and posts the email. The callback stops the spinner, then either
 * saves the email and hands back to LoginActivity's login screen with a message, or shows a
 * snackbar.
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

class PasswordResetFragment : Fragment() {

    companion object {
        fun newInstance() = PasswordResetFragment()
    }

    /**
     * Created in onViewCreated and read with a safe call in the reset callback, so a missing store
     * skips saving instead of throwing.
     */
    var store: LoginStore? = null
    val resetSuccess = "We've sent you a password reset link, please check your emails."
    private val resetExplanation = "Enter your email address and we'll send you a link to reset your password."

    override fun onResume() {
        super.onResume()

        NomAnalytics.setScreenName(this, "PasswordResetFragment")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_password_reset, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The listener properties are initialised when the fragment is constructed, so they
        // already exist here even though they are declared further down.
        requireView().findViewById<TextView>(R.id.buttonLogin).setOnClickListener(loginClickListener)
        requireView().findViewById<CircularProgressButton>(R.id.buttonReset).setOnClickListener(resetClickListener)

        requireView().findViewById<TextView>(R.id.textViewMessage).text = resetExplanation

        // The listener runs on each layout pass, so the logo and login button follow every change
        // in the view's height.
        view.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

        store = LoginStore(view.context)
    }

    private val loginClickListener = View.OnClickListener {
        (this.activity as AppCompatActivity).supportFragmentManager.popBackStack()
    }

    private val resetClickListener = View.OnClickListener {
        if (!this.validate()) {
            return@OnClickListener
        }

        requireView().findViewById<CircularProgressButton>(R.id.buttonReset).startAnimation()
        val email = requireView().findViewById<EditText>(R.id.editTextEmail).text.toString()

        // The callback reaches the button through view?. because the fragment's view may be gone
        // by the time the reply arrives. Comparing success with true makes a null count as
        // failure.
        Network.profile.postPasswordReset(email) { (success, error) ->
            view?.findViewById<CircularProgressButton>(R.id.buttonReset)?.revertAnimation()

            // On success a non-null error text still takes the place of resetSuccess as the
            // message passed to the login screen. The email is stored before the screen is left.
            if (success == true) {
                store?.save(email)
                (this.activity as? LoginActivity)?.goToLoginFragment(error ?: resetSuccess, true)
                NomAnalytics.logPasswordReset(this.context)
            }
            else Snack.show(view, error ?: errorMessage("reset", "password"))
        }
    }

    private fun validate(): Boolean {
        // The email field is checked with TextValidator(3). When the check fails, a snackbar
        // explains and the click handler returns before any network call.
        val check = TextValidator(3).check(requireView().findViewById<EditText>(R.id.editTextEmail))

        if (!check) Snack.show(this.view, "Please enter your email address")

        return check
    }

    // Hides the logo and login button when the layout is too short to fit them
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        // Returns early when there is no view or context, so no conversion runs against a detached
        // fragment.
        val viewHeight = this.view?.height ?: return@OnGlobalLayoutListener
        val context = this.context ?: return@OnGlobalLayoutListener
        val deviceHeight = Units.convertPixelsToDp(viewHeight, context)

        // The comparison is strict: a converted height of 339 hides both elements, while 340 shows
        // them.
        val visibility = if (deviceHeight < 340.toFloat()) View.GONE else View.VISIBLE

        requireView().findViewById<ImageView>(R.id.textViewLogo).visibility = visibility
        requireView().findViewById<TextView>(R.id.buttonLogin).visibility = visibility
    }

}
