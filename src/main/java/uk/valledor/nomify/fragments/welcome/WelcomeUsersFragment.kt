/*
 * Lets a user invite colleagues during the welcome flow. The add button checks that the name and
 * email fields pass a TextValidator check. It splits the trimmed name with Names and sends it,
 * with the trimmed email, through Network.profile.postPreRegister. Each User returned is appended
 * as a SimpleUserView to layoutUsers, and the inputs are cleared so another colleague can be
 * added. A failed request shows the error in a snack. The done button leaves for the main activity
 * at any point, whether or not anyone was added.
 */
package uk.valledor.nomify.fragments.welcome

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import kotlinx.android.synthetic.main.fragment_welcome_users.*

import uk.valledor.nomify.App
import uk.valledor.nomify.Flavor
import uk.valledor.nomify.R
import uk.valledor.nomify.activities.WelcomeActivity
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.utilities.Names
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.TextValidator
import uk.valledor.nomify.utilities.errorMessage
import uk.valledor.nomify.views.SimpleUserView

class WelcomeUsersFragment : Fragment() {

    var password: String? = null

    companion object {

        fun newInstance() =
                WelcomeUsersFragment()
    }

    override fun onResume() {
        super.onResume()
        NomAnalytics.setScreenName(this,"WelcomeUsersFragment")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_welcome_users, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Add listeners
        buttonDone.setOnClickListener(doneListener)
        // The add button drives the invite request; there is no separate submit button.
        buttonAdd.setOnClickListener(submitListener)

        // Logo visibility
        imageViewLogo.visibility = if (App.flavor == Flavor.NOMIFY) View.VISIBLE else View.INVISIBLE
        imageViewLogoStaffLeave.visibility = if (App.flavor == Flavor.STAFFLEAVE) View.VISIBLE else View.INVISIBLE
    }

    /**
     * The hard cast throws if the host is not WelcomeActivity.
     */
    private val doneListener = View.OnClickListener {
        (activity as WelcomeActivity).goToMainActivity()
    }

    private val submitListener = View.OnClickListener {
        if (!validate()) return@OnClickListener

        // Show progress
        progressBar.visibility = View.VISIBLE
        // Stops duplicate invites while a request is pending; the callback restores the button.
        buttonAdd.isClickable = false

        // Attempt to add
        val name = Names(editTextName.text.toString().trim())
        Network.profile.postPreRegister(editTextEmail.text.toString().trim(),
                firstname = name.firstname, lastname = name.lastname) {
            // Hide progress
            progressBar?.visibility = View.GONE
            buttonAdd?.isClickable = true
            // Once the view is gone, nothing below runs, so addUser, clearFields and the snack
            // never touch destroyed views.
            view ?: return@postPreRegister

            // A non-null result is the only success signal; otherwise the server's error text is
            // shown, or a generic message if none is given.
            if (it.result != null) {
                // Success
                addUser(it.result!!)
                // Only the input fields are cleared; users already shown in layoutUsers stay
                // listed.
                clearFields()
            }
            else {
                // Failure
                Snack.show(view!!, it.error ?: errorMessage("invite", "colleague"))
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun validate(): Boolean {

        var errorStr = ""
        // Both fields go through the same validator instance.
        val validator = TextValidator(3)

        // Name and email
        val nameEmpty = !validator.check(editTextName)
        val emailEmpty = !validator.check(editTextEmail)

        // Output message
        errorStr = when {
            // Gives one combined message rather than two separate lines when both fields fail.
            nameEmpty && emailEmpty -> "Please enter a full name and email address"
            nameEmpty -> "Please enter a full name"
            emailEmpty -> "Please enter an email address"
            else -> ""
        }
        if (errorStr.isNotEmpty()) {
            Snack.show(view!!, errorStr)
        }

        return (errorStr.isEmpty())
    }

    internal fun addUser(user: User) {
        // Returns without adding anything if the fragment is no longer attached to a context.
        val simpleUserView = SimpleUserView(context ?: return)
        simpleUserView.display(user)
        layoutUsers.addView(simpleUserView)
        // Makes the list visible once the first invited user is added.
        layoutUsers.visibility = View.VISIBLE
    }

    internal fun clearFields() {
        // Clears the editable text in place, leaving the EditText instances and their listeners
        // untouched.
        editTextEmail.text.clear()
        editTextName.text.clear()
    }
}
