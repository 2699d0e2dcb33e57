/*
 * Lets the user enter a domain or email address and send it to the server through Network.config.
 * The bar's Save button calls save, which first runs validate and stops if the field fails
 * TextValidator. On success, the Domain returned by the server goes to listener.didAdd. On
 * failure, the server's error text or a generic message is shown. The opener must set listener
 * before Save is pressed, or a success reaches no one.
 */
package uk.valledor.nomify.fragments.more

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlinx.android.synthetic.main.fragment_employee_access_detail.*
import uk.valledor.nomify.R
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.models.misc.Domain
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.TextValidator
import uk.valledor.nomify.utilities.errorMessage

class EmployeeAccessDetailFragment : BaseFragment() {

    /**
     * Implemented by the screen that opens this one, which receives the Domain as the server
     * returned it.
     */
    interface Listener {
        fun didAdd(domain: Domain)
    }

    //region Core
    companion object {
        fun newInstance(): EmployeeAccessDetailFragment {
            return EmployeeAccessDetailFragment()
        }
    }
    //endregion

    //region Data
    var listener: Listener? = null
    //endregion

    //region Functions
    override val barConfig = CustomBarConfig(
        title = "Add Domain",
        leftIcon = R.drawable.ic_arrow_left,
        rightText = "Save",
        leftListener = View.OnClickListener {
            baseActivity?.unwindFragment()
        },
        rightListener = View.OnClickListener {
            save()
        }
    )
    //endregion

    //region Life Cycle
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_employee_access_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        textViewExplanation.text = getText(R.string.employee_access)
    }
    //endregion

    //region Validation
    fun save() {
        if (!validate()) return
        // Shown only after validation passes. The callback hides it with a safe call because the
        // view may be gone by then.
        progressBar.visibility = View.VISIBLE

        val domain = editTextDomain.text.toString()
        Network.config.postDomain(domain) { result ->
            progressBar?.visibility = View.GONE
            result.result?.let {
                // If listener is null, the success is only shown in the snack. The fragment does
                // not close itself here.
                listener?.didAdd(it)
                Snack.show(view, "Domain added")
            } ?: run {
                Snack.show(view, result.error ?: errorMessage("add", "domain"))
            }
        }
    }

    fun validate() = when {
        // When the check fails, the hint is shown and false is returned, so save exits before any
        // network call.
        !TextValidator(3)
            .check(editTextDomain) -> {
            Snack.show(view, "Please enter a valid domain or email")
            false
        }
        else -> {
            true
        }
    }
    //endregion
}
