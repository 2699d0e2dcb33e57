/*
 * A screen that collects a colleague's name and email address and sends them to the profile
 * service as a pre-registration. The top bar's title and right button wording depend on whether
 * the signed-in session user is an admin. Pressing the right button runs validate() first and only
 * then starts the network request. On success the returned User goes to submitListener if one is
 * set, and otherwise the fragment unwinds itself. On failure a snack shows the server's error or a
 * generic fallback message.
 */
package uk.valledor.nomify.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import kotlinx.android.synthetic.main.fragment_user_add.view.*

import uk.valledor.nomify.R
import uk.valledor.nomify.activities.BaseFragmentActivity
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.network.SessionData
import uk.valledor.nomify.utilities.Names
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.TextValidator
import uk.valledor.nomify.utilities.errorMessage

class UserAddFragment : BaseFragment()
{
    /**
     * The cast runs on every access, so it fails if the fragment is detached or hosted by any
     * other activity type.
     */
    private val hostActivity : BaseFragmentActivity
        get() = activity as BaseFragmentActivity


    override val barConfig : CustomBarConfig
        get()
        {
            // Comparing with true makes a null session user fall back to the non-admin wording.
            val screenTitle = if (SessionData.user?.isAdmin == true) "Add Colleague" else "Invite Colleague"
            val leftClickListener = View.OnClickListener {
                hostActivity.unwindFragment()
            }

            val rightButtonText = if (SessionData.user?.isAdmin == true) "Add" else "Invite"
            // barConfig is a getter that is read after construction, so nextClickListener,
            // declared further down, is already initialised by then.
            val rightClickListener = nextClickListener

            return CustomBarConfig(
                false,
                screenTitle,
                rightListener = rightClickListener,
                leftIcon = R.drawable.ic_arrow_left,
                rightText = rightButtonText,
                leftListener = leftClickListener)
        }


    override fun onResume()
    {
        super.onResume()

        NomAnalytics.setScreenName(this, "UserAddFragment")
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        return inflater.inflate(R.layout.fragment_user_add, container, false)
    }


    /**
     * When set, this listener receives the created user and takes over navigation, so the fragment
     * does not unwind itself.
     */
    var submitListener : ((user: User) -> Unit)? = null


    private val nextClickListener = View.OnClickListener {
        if (validate()) {
            // The spinner is shown before the request and hidden in the callback on both success
            // and failure.
            requireView().progressBar.visibility = View.VISIBLE
            val names = Names(requireView().editTextName.text.toString())
            Network.profile.postPreRegister(requireView().editTextEmail.text.toString(), names.firstname, names.lastname) { (value, error) ->
                requireView().progressBar.visibility = View.GONE
                if (value != null) {
                    if (submitListener != null)
                        submitListener?.invoke(value)
                    else
                        hostActivity.unwindFragment()
                }
                else {
                    Snack.show(requireView(), error ?: errorMessage("invite", "colleague"))
                }
            }
        }
    }


    private fun validate() : Boolean
    {
        var errors = ""
        val validator = TextValidator(2)

        // Both checks always run, so the user sees every missing field at once rather than one per
        // tap. For example, if both fields fail, the snack reads "Please enter a name." and
        // "Please enter an email address." on two lines.
        if (!validator.check(requireView().editTextName)) {
            errors += "Please enter a name.\n"
        }

        if (!validator.check(requireView().editTextEmail)) {
            errors += "Please enter an email address.\n"
        }

        if (errors.isNotEmpty()) {
            // trim() drops the trailing newline left by the last message.
            Snack.show(requireView(), errors.trim())
        }

        return errors.isEmpty()
    }


    companion object {
        fun newInstance(): UserAddFragment
        {
            return UserAddFragment()
        }
    }
}
