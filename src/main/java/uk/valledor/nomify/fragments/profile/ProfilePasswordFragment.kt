/*
 * Lets the signed-in user change their password: the toolbar's Save button calls save, which runs
 * validate against the old, new and confirmation fields and only then sends the old and new values
 * through Network.profile.putPassword. A progress bar is shown for the request and hidden again in
 * its callback. On success the fragment pops itself off the back stack and logs the change;
 * otherwise a snackbar shows the returned error or a generic message. Validation collects every
 * failing rule into one message instead of stopping at the first.
 */
package uk.valledor.nomify.fragments.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import me.zhanghai.android.materialprogressbar.MaterialProgressBar

import uk.valledor.nomify.R
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.TextValidator
import uk.valledor.nomify.utilities.errorMessage

class ProfilePasswordFragment : BaseFragment() {

    /**
     * The back arrow leaves without saving; Save goes through validation before any network call.
     */
    override val barConfig: CustomBarConfig = CustomBarConfig(
        title = "Change Password",
        leftIcon = R.drawable.ic_arrow_left,
        leftListener = { fragmentManager?.popBackStack() },
        rightText = "Save",
        rightListener = { save() },
    )

    override fun onResume() {
        super.onResume()
        NomAnalytics.setScreenName(this, "ProfilePasswordFragment")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_profile_password, container, false)
    }

    private fun save() {
        // When a rule fails nothing is sent and the progress bar stays hidden, because validate
        // has already shown the reasons.
        if (!validate()) return
        requireView().findViewById<MaterialProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        // The callback uses view with safe calls rather than requireView, since the fragment's
        // view may be gone by the time the response arrives.
        Network.profile.putPassword(
            old = requireView().findViewById<EditText>(R.id.editTextOld).text.toString(),
            new = requireView().findViewById<EditText>(R.id.editTextNew).text.toString(),
        ) { (success, error) ->
            view?.findViewById<MaterialProgressBar>(R.id.progressBar)?.visibility =
                View.GONE
            // Comparing with true makes a null success count as a failure.
            if (success == true) {
                fragmentManager?.popBackStack()
                NomAnalytics.logPasswordUpdate(context)
            } else {
                // The error text from the response takes priority over the generic message.
                Snack.show(view, error ?: errorMessage("change", "password"))
            }
        }
    }

    private fun validate(): Boolean {
        val validator = TextValidator(8)
        // Messages pile up with trailing newlines. For example, an empty old field plus a
        // mismatched confirmation gives two lines, and trim drops the final newline before
        // display.
        var errorMessage = ""
        if (!validator.check(requireView().findViewById<EditText>(R.id.editTextOld))) {
            errorMessage += "Please enter your old password.\n"
        } else {
            // The old-equals-new check runs only when the old field passes the validator, so an
            // empty old field reports only the missing-password line.
            if (requireView().findViewById<EditText>(R.id.editTextOld).text.toString() == requireView().findViewById<EditText>(
                    R.id.editTextNew
                ).text.toString()
            ) {
                errorMessage += "New password must be different to old password.\n"
            }
        }
        if (!validator.check(requireView().findViewById<EditText>(R.id.editTextNew))) {
            errorMessage += "New password must be longer than 8 characters.\n"
        }
        // The confirmation is compared with the new field even when the new field failed the
        // validator, so both messages can appear together.
        if (requireView().findViewById<EditText>(R.id.editTextNew).text.toString() != requireView()
                .findViewById<EditText>(R.id.editTextConfirm).text.toString()
        ) {
            errorMessage += "Passwords do not match.\n"
        }

        if (errorMessage.isNotEmpty()) {
            Snack.show(view, errorMessage.trim())
            return false
        }

        return true
    }

    companion object {
        fun newInstance() = ProfilePasswordFragment()
    }
}
