/*
 * Shows a form that edits one holiday type, or creates a new one, and sends the result to the
 * server. A type passed to newInstance travels as CBOR bytes in the fragment arguments, and
 * onCreate decodes it back into the type property. onViewCreated then fills the form from that
 * type, or with defaults when it is null. The bar's Save button calls save, which checks the name,
 * shows the progress bar, and then either overwrites the existing type and calls putType, or calls
 * postType with the form values. On success the listener hears didUpdate or didCreate and the
 * fragment unwinds; on failure a snackbar shows the server error or a generic message.
 */
package uk.valledor.nomify.fragments.admin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.view.isVisible
import kotlinx.serialization.cbor.Cbor
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import uk.valledor.nomify.R
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.models.holiday.HolidayType
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.TextValidator
import uk.valledor.nomify.utilities.errorMessage

class AdminHolidayTypeDetailFragment: BaseFragment() {

    companion object {
        private const val ARG_TYPE = "holiday_type"

        fun newInstance(): AdminHolidayTypeDetailFragment {
            return AdminHolidayTypeDetailFragment()
        }

        /**
         * Encodes the type into the arguments bundle, and onCreate decodes it with the same
         * serializer.
         */
        fun newInstance(type: HolidayType): AdminHolidayTypeDetailFragment {
            val fragment = AdminHolidayTypeDetailFragment()
            val bytes = Cbor.encodeToByteArray(HolidayType.serializer(), type)
            fragment.arguments = Bundle().apply {
                putByteArray(ARG_TYPE, bytes)
            }

            return fragment
        }
    }

    /**
     * Both callbacks run only after a successful server reply, just before the fragment unwinds.
     */
    interface Listener {
        fun didCreate(type: HolidayType)
        fun didUpdate(type: HolidayType)
    }

    /**
     * Null means create mode: the bar title reads "Add" and save posts a new type.
     */
    var type: HolidayType? = null
    var listener: Listener? = null

    /**
     * The getter builds a new config on each read, so the title follows the current value of type.
     */
    override val barConfig: CustomBarConfig
        get() {
            val title   = if (type == null) "Add" else "Edit"
            val back    = View.OnClickListener { baseActivity?.unwindFragment() }
            val save    = View.OnClickListener { save() }

            return CustomBarConfig(title = title, leftIcon = R.drawable.ic_arrow_left, leftListener = back, rightText = "Save", rightListener = save)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // type stays null when there are no arguments or no byte array, which is the case for the
        // no-argument newInstance.
        arguments?.also { args ->
            args.getByteArray(ARG_TYPE)?.also {
                type = Cbor.decodeFromByteArray(HolidayType.serializer(), it)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_admin_holiday_type_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        display(type)
    }

    override fun onResume() {
        super.onResume()

        NomAnalytics.setScreenName(this, "AdminHolidayTypeDetailFragment")
    }

    /**
     * With no type, the name field is left empty, deductible and active are checked, and admin and
     * default are unchecked.
     */
    private fun display(type: HolidayType?) {
        // view!! needs this to run after onCreateView, as it does from onViewCreated.
        view!!.also { v ->
            v.findViewById<EditText>(R.id.editTextName).setText(type?.name)
            v.findViewById<AppCompatCheckBox>(R.id.checkboxDeductible).isChecked   = type?.isDeductible ?: true
            v.findViewById<AppCompatCheckBox>(R.id.checkboxActive).isChecked       = type?.isActive ?: true
            v.findViewById<AppCompatCheckBox>(R.id.checkboxAdmin).isChecked        = type?.isAdmin ?: false
            v.findViewById<AppCompatCheckBox>(R.id.checkboxDefault).isChecked        = type?.isDefault ?: false
        }
    }

    fun validate(): Boolean {
        val nameValidator = TextValidator(2)

        val nameValid = nameValidator.check(view!!.findViewById(R.id.editTextName))

        // A failed name check stops save before any request is sent or the progress bar is shown.
        if (!nameValid) {
            Snack.show(view!!, "Please enter a type name.")
            return false
        }

        return true
    }

    fun save() {
        if (!validate()) return

        // Both network callbacks hide the progress bar again, whether the request worked or not.
        view!!.findViewById<MaterialProgressBar>(R.id.progressBar).isVisible = true

        // The local copy lets the mutable property smart-cast to non-null inside the branch.
        val type = type
        if (type != null) {
            // The existing object is changed in place before the request, and the listener later
            // receives this same instance.
            type.also { t ->
                t.name          = view!!.findViewById<EditText>(R.id.editTextName).text.toString()
                t.isActive      = view!!.findViewById<AppCompatCheckBox>(R.id.checkboxActive).isChecked
                t.isDeductible  = view!!.findViewById<AppCompatCheckBox>(R.id.checkboxDeductible).isChecked
                t.isAdmin       = view!!.findViewById<AppCompatCheckBox>(R.id.checkboxAdmin).isChecked
                t.isDefault       = view!!.findViewById<AppCompatCheckBox>(R.id.checkboxDefault).isChecked

                // The callback uses view? because the reply can arrive after the view has been
                // destroyed.
                Network.holiday.putType(t) { r ->
                    view?.findViewById<MaterialProgressBar>(R.id.progressBar)?.isVisible = false
                    if (r.isSuccess) {
                        listener?.didUpdate(t)
                        baseActivity?.unwindFragment()
                    } else {
                        // The server's error text is shown when present; otherwise errorMessage
                        // builds a generic one.
                        Snack.show(view, r.error ?: errorMessage("update", "type"))
                    }
                }
            }
        } else {
            // The callback's result is destructured into the created type and an error, and only
            // one of them is expected to be set.
            Network.holiday.postType(
                name        = view!!.findViewById<EditText>(R.id.editTextName).text.toString(),
                isDeductible  = view!!.findViewById<AppCompatCheckBox>(R.id.checkboxDeductible).isChecked,
                isActive      = view!!.findViewById<AppCompatCheckBox>(R.id.checkboxActive).isChecked,
                isAdmin     = view!!.findViewById<AppCompatCheckBox>(R.id.checkboxAdmin).isChecked,
                isDefault     = view!!.findViewById<AppCompatCheckBox>(R.id.checkboxDefault).isChecked,
            ) { (type, error) ->
                view?.findViewById<MaterialProgressBar>(R.id.progressBar)?.isVisible = false
                // This type shadows the property: it is the newly created type from the server
                // reply.
                if (type != null) {
                    listener?.didCreate(type)
                    baseActivity?.unwindFragment()
                } else {
                    Snack.show(view, error ?: errorMessage("create", "type"))
                }
            }
        }
    }

}
