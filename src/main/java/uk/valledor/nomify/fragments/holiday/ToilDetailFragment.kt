/*
 * Lets the user award time off in lieu to another user by entering a reason and a number of days.
 * The target user arrives CBOR-encoded in the arguments from newInstance and is decoded in
 * onCreate. The bar's Save button runs saveListener, which validates both fields, shows a progress
 * bar and posts them through Network.profile.postToil. On success the fields are cleared and the
 * screen stays open; on failure an error is shown.
 */
package uk.valledor.nomify.fragments.holiday

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import kotlinx.android.synthetic.main.fragment_toil.*
import kotlinx.serialization.cbor.Cbor

import uk.valledor.nomify.R
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.TextValidator
import uk.valledor.nomify.utilities.errorMessage

class ToilDetailFragment : BaseFragment() {

    lateinit var user: User

    override val barConfig: CustomBarConfig get() {
        return CustomBarConfig(
            title = "Award Time Off",
            leftIcon = R.drawable.ic_modal_close,
            leftListener = View.OnClickListener { baseActivity?.unwindFragment() },
            rightText = "Save",
            rightListener = saveListener
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // user is set only when the arguments hold its bytes; reading it otherwise throws
        // UninitializedPropertyAccessException.
        arguments?.apply {
            getByteArray(ARG_USER)?.let {
                user = Cbor.decodeFromByteArray(User.serializer(), it)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_toil, container, false)
    }

    /**
     * Gathers every failing check into one newline-separated message and shows it in a single
     * snackbar, and trim drops the final newline; for example, an empty reason with "0" days
     * yields two lines and returns false.
     */
    fun validate(): Boolean {
        var errorString = ""

        val checker = TextValidator(1)
        if (!checker.check(editTextReason)) {
            errorString += "Please enter a reason.\n"
        }

        // A parsed value such as "-2" gets the greater-than-0 message, while unparsable text such
        // as "abc" gives null and falls through to the run block.
        editTextNumber.text.toString().toFloatOrNull()?.also {
            if (it <= 0) errorString += "Please enter a number greater than 0.\n"
        } ?: run { errorString += "Please enter a number of days\n" }

        errorString = errorString.trim()

        if (errorString.isNotEmpty()) {
            Snack.show(view, errorString)
        }

        return errorString.isEmpty()

    }

    var saveListener = View.OnClickListener {
        if (!validate()) return@OnClickListener
        // After validate passes, the text always parses, so this return is not reached in that
        // case.
        val num = editTextNumber.text.toString().toFloatOrNull() ?: return@OnClickListener
        progressBar.visibility = View.VISIBLE
        Network.profile.postToil(
            user.id,
            num,
            editTextReason.text.toString()
        ) {
            // Safe calls are used because the reply may arrive after the view is gone, when these
            // synthetic views are null.
            progressBar?.visibility = View.GONE
            if (it.isSuccess) {
                editTextReason?.text?.clear()
                editTextNumber?.text?.clear()
                Snack.show(view, "Time Off Added")
            } else {
                Snack.show(view, it.error ?: errorMessage("add", "time off in lieu"))
            }


        }
    }

    companion object {
        // the fragment initialization parameters
        private const val ARG_USER = "user"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment ToilDetailFragment.
         */
        fun newInstance(user: User) =
            ToilDetailFragment().apply {
                arguments = Bundle().apply {
                    putByteArray(ARG_USER, Cbor.encodeToByteArray(User.serializer(), user))
                }
            }
    }
}
