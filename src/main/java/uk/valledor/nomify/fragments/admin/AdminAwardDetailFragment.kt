/*
 * An admin form for creating, editing or deleting a single award. An existing award arrives as
 * CBOR bytes in the fragment arguments and is decoded in onCreate. A null award means create mode:
 * the title reads "Add", the delete button is hidden, and save() posts a new award instead of
 * putting the existing one. Every successful network call reports through Listener and then
 * unwinds the fragment, while a failure leaves the screen open and shows a snack.
 */
package uk.valledor.nomify.fragments.admin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import kotlinx.android.synthetic.main.fragment_admin_award_detail.view.*

import kotlinx.serialization.cbor.Cbor

import uk.valledor.nomify.R
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.models.nominations.Award
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.TextValidator
import uk.valledor.nomify.utilities.errorMessage

class AdminAwardDetailFragment : BaseFragment()
{
    /**
     * Stays null in create mode. In edit mode it holds the object decoded from the arguments,
     * which save() changes in place.
     */
    var award : Award? = null
    /**
     * The listener is not carried in the arguments, so the caller must assign it after
     * newInstance.
     */
    var listener : Listener? = null


    override val barConfig : CustomBarConfig
        get()
        {
            val screenTitle = if (award == null) "Add" else "Edit"
            val leftClickListener = View.OnClickListener {
                baseActivity?.unwindFragment()
            }

            val rightButtonText = "Save"
            val rightButtonListener = View.OnClickListener { save() }

            return CustomBarConfig(
                false,
                screenTitle,
                rightListener = rightButtonListener,
                leftIcon = R.drawable.ic_arrow_left,
                rightText = rightButtonText,
                leftListener = leftClickListener)
        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no bytes under ARG_AWARD, award keeps its null value and the screen opens in create
        // mode.
        arguments?.getByteArray(ARG_AWARD)?.let {
            award = Cbor.decodeFromByteArray(Award.serializer(), it)
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        return inflater.inflate(R.layout.fragment_admin_award_detail, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        // display() hides the delete button when there is no award.
        display(award)
        requireView().buttonDelete.setOnClickListener(deleteListener)
    }


    override fun onResume()
    {
        super.onResume()

        NomAnalytics.setScreenName(this, "AdminAwardDetailFragment")
    }


    private fun display(award: Award?)
    {
        // With a null award both fields are given null text, which a TextView shows as empty.
        requireView().editTextName.setText(award?.name)
        requireView().editTextSummary.setText(award?.summary)
        requireView().buttonDelete.visibility = if (award == null) View.GONE else View.VISIBLE
    }


    /**
     * Only the name is checked, so an empty summary is accepted.
     */
    fun validate() : Boolean
    {
        var valid = true
        val validator = TextValidator(2)

        if (!validator.check(requireView().editTextName)) {
            Snack.show(requireView(), "Please enter an award name.")
            valid = false
        }

        return valid
    }


    fun save()
    {
        if (!validate())
            return

        requireView().progressBar.visibility = View.VISIBLE

        if (award != null) {
            // The award is copied into a local so the callback reports the same object that was
            // sent.
            val theAward = award!!
            // The held award takes the new text before the request, so it already carries these
            // values even if the request fails.
            theAward.name = requireView().editTextName.text.toString()
            theAward.summary = requireView().editTextSummary.text.toString()
            Network.nominations.putAward(theAward) { (success, error) ->
                requireView().progressBar.visibility = View.GONE
                // Comparing with true treats a null success value as a failure.
                if (success == true) {
                    listener?.didUpdate(theAward)
                    baseActivity?.unwindFragment()
                }
                else {
                    Snack.show(requireView(), error ?: errorMessage("save", "award"))
                }
            }
        }
        else {
            val name = requireView().editTextName.text.toString()
            val summary = requireView().editTextSummary.text.toString()
            // In create mode the server returns the new Award, and that object is what goes to
            // didCreate.
            Network.nominations.postAward(name, summary) { (value, error) ->
                requireView().progressBar.visibility = View.GONE
                if (value != null) {
                    listener?.didCreate(value)
                    baseActivity?.unwindFragment()
                }
                else {
                    Snack.show(requireView(), error ?: errorMessage("save", "award"))
                }
            }
        }
    }


    private val deleteListener = View.OnClickListener {
        // Does nothing without an award, which matches the button being hidden in create mode.
        award?.let {
            requireView().progressBar.visibility = View.VISIBLE
            Network.nominations.deleteAward(it.id) { (success, error) ->
                requireView().progressBar.visibility = View.GONE
                if (success == true) {
                    // The callback's parameters are destructured, so it here still refers to the
                    // award captured by the outer let.
                    listener?.didDelete(it)
                    baseActivity?.unwindFragment()
                }
                else {
                    Snack.show(requireView(), error ?: errorMessage("delete", "award"))
                }
            }
        }
    }


    companion object
    {
        private const val ARG_AWARD = "award"


        fun newInstance() : AdminAwardDetailFragment
        {
            return AdminAwardDetailFragment()
        }


        fun newInstance(award: Award): AdminAwardDetailFragment
        {
            val fragment = AdminAwardDetailFragment()
            // The award is encoded as CBOR bytes so it can travel in the Bundle. onCreate decodes
            // those bytes under the same key.
            val bytes = Cbor.encodeToByteArray(Award.serializer(), award)
            fragment.arguments = Bundle().apply {
                putByteArray(ARG_AWARD, bytes)
            }
            return fragment
        }
    }


    /**
     * Each method is called for one kind of successful change, always just before the fragment
     * unwinds.
     */
    interface Listener {
        fun didUpdate(award: Award)
        fun didCreate(award: Award)
        fun didDelete(award: Award)
    }
}
