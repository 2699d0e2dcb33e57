/*
 * Lets the user send a free-text problem report built from device details and the text they typed.
 * The bar's Send button calls submit, which runs validate first. If validation passes, submit
 * shows the progress bar, builds the message and posts it through Network.support. The result
 * callback hides the progress bar and shows a thank-you or error snackbar, and clears the text
 * only on success. The left bar button unwinds this fragment through baseActivity.
 */
package uk.valledor.nomify.fragments.more

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.google.android.material.snackbar.Snackbar
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import uk.valledor.nomify.R
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.network.SessionData
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.TextValidator
import uk.valledor.nomify.utilities.errorMessage

class ProblemFragment : BaseFragment() {

    /**
     * The listeners are built with the fragment but only run on taps, by which time the layout
     * from onCreateView is in place for submit's requireView calls.
     */
    override val barConfig: CustomBarConfig = CustomBarConfig(
            title = "Report an App Problem",
            leftIcon = R.drawable.ic_arrow_left,
            leftListener = View.OnClickListener { baseActivity?.unwindFragment() },
            rightText = "Send",
            rightListener = View.OnClickListener { submit() }
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
            = inflater.inflate(R.layout.fragment_problem, container, false)

    override fun onResume() {
        super.onResume()
        NomAnalytics.setScreenName(this, "ProblemFragment")
    }

    private fun submit() {
        // A failed check has already shown its own snackbar, so submit just stops before the
        // progress bar appears.
        if (!validate()) {
            return
        }

        requireView().findViewById<MaterialProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        // The finished message reads "Device: <manufacturer> <model> - Android API Version: <sdk>
        // - App Version: ... -- <details>", so the device details always come before the user's
        // text.
        var content: String = "Device: " + Build.MANUFACTURER + " " + Build.MODEL + " - Android API Version: " + Build.VERSION.SDK_INT
        content += " - App Version: 1.3.2(25)"
        content += " -- " + requireView().findViewById<EditText>(R.id.editTextDetails).text

        // The callback only draws on the view, so it does nothing once the user has left the screen.
        Network.support.post(content) {
            view ?: return@post
            requireView().findViewById<MaterialProgressBar>(R.id.progressBar).visibility = View.GONE
            // With no signed-in user the email part is empty, and a failure with no error text
            // falls back to errorMessage("submit", "problem details").
            if (it.isSuccess) Snack.show(requireView(), "Thanks for your message. If we need more information we'll contact you at ${SessionData.user?.email ?: ""}", Snackbar.LENGTH_LONG) else Snack.show(requireView(), it.error ?: errorMessage("submit", "problem details"))
            // The text is kept on failure so the user can resend without retyping.
            if (it.isSuccess) requireView().findViewById<EditText>(R.id.editTextDetails).setText("")
        }
    }

    private fun validate(): Boolean {
        // The check is handed to TextValidator built with 15, and a failure prompts for more
        // detail.
        if (!TextValidator(15).check(requireView().findViewById<EditText>(R.id.editTextDetails))) {
            Snack.show(requireView(), "Please tell us about your problem in detail.")
            return false
        }
        return true
    }

    companion object {
        fun newInstance(): ProblemFragment {
            return ProblemFragment()
        }
    }
}
