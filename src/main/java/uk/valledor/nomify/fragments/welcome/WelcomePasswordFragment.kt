/*
 * Lets the user change their password during the welcome flow. The submit button first checks the
 * old, new and confirm fields locally and shows every problem in a single snack. If the checks
 * pass, it sends the old and new passwords through Network.profile.putPassword. On success the
 * hosting WelcomeActivity moves to its next screen and the change is logged to analytics; on
 * failure the error is shown in a snack. Cancel moves on without changing anything. A value put
 * into password before the view is created prefills the old-password field.
 */
package uk.valledor.nomify.fragments.welcome

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import kotlinx.android.synthetic.main.fragment_welcome_password.*

import uk.valledor.nomify.App
import uk.valledor.nomify.Flavor
import uk.valledor.nomify.R
import uk.valledor.nomify.activities.WelcomeActivity
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.TextValidator
import uk.valledor.nomify.utilities.errorMessage

class WelcomePasswordFragment : Fragment() {

    companion object {

        fun newInstance() =
                WelcomePasswordFragment()
    }

    /**
     * Only read in onViewCreated, so it must be set before the view is built; a later assignment
     * does not update the field.
     */
    var password: String? = null

    override fun onResume() {
        super.onResume()
        NomAnalytics.setScreenName(this,"WelcomePasswordFragment")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_welcome_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Add listeners
        buttonCancel.setOnClickListener(cancelListener)
        buttonSubmit.setOnClickListener(submitListener)

        // Preset password if passed in
        password?.let { editTextOld.setText(it) }

        // Logo visibility
        imageViewLogo.visibility = if (App.flavor == Flavor.NOMIFY) View.VISIBLE else View.INVISIBLE
        // Exactly one logo is visible for the NOMIFY and STAFFLEAVE flavors, and neither for any
        // other flavor; INVISIBLE keeps the layout space either way.
        imageViewLogoStaffLeave.visibility = if (App.flavor == Flavor.STAFFLEAVE) View.VISIBLE else View.INVISIBLE
    }

    /**
     * The hard cast throws if the fragment is hosted by anything other than WelcomeActivity.
     */
    private val cancelListener = View.OnClickListener {
        (activity as WelcomeActivity).nextScreen()
    }

    private val submitListener = View.OnClickListener {

        if (!validate()) return@OnClickListener

        // Show progress
        progressBar.visibility = View.VISIBLE
        // Blocks repeat submits while the request is in flight; the callback re-enables the button
        // whatever the outcome.
        buttonSubmit.isClickable = false

        Network.profile.putPassword(editTextOld.text.toString(), editTextNew.text.toString()) {
            (success, errorStr) ->

            // Hide progress
            progressBar?.visibility = View.GONE
            // The safe calls let the callback run harmlessly if the view has been destroyed before
            // the response arrives.
            buttonSubmit?.isClickable = true

            // Any value other than true, null included, takes the failure branch.
            if (success == true) {
                // Success :)
                (activity as? WelcomeActivity)?.nextScreen()
                NomAnalytics.logWelcomePassword(context)
            }
            else {
                // Failed
                Snack.show(view, errorStr ?: errorMessage("change", "password"))
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun validate(): Boolean {

        var errorStr = ""
        val validator = TextValidator(8)

        // Old password field
        if (!validator.check(editTextOld)) {
            // Messages are appended rather than returned early, so, for example, an empty old
            // password and a mismatched confirmation produce two lines in one snack.
            errorStr += "Please enter your old password.\n"
        } else if (editTextOld.text.toString() == editTextNew.text.toString()) {
            // Only compared once the old field passes the check, so an empty old field never also
            // reports "must be different".
            errorStr += "Your new password must be different to your old password.\n"
        }

        // New password field
        if (!validator.check(editTextNew)) {
            errorStr += "Your password must be 8 characters or longer.\n"
        } else if (editTextNew.text.toString() != editTextConfirm.text.toString()) {
            errorStr += "Your new passwords do not match.\n"
        }

        // Output message
        errorStr = errorStr.trim()
        // Trimming above removes the final newline, so the snack has no trailing blank line.
        if (errorStr.isNotEmpty()) Snack.show(view!!, errorStr)

        return (errorStr.isEmpty())
    }

}
