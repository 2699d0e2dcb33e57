/*
 * Edits one department, or creates one when none was passed in, then reports the outcome to a
 * Listener and unwinds back. The department travels in the fragment arguments as CBOR bytes and is
 * decoded into department in onCreate. From then on, whether it is null picks add or edit mode for
 * the bar title, the delete button and the save path. Save and delete call Network.nominations and
 * show progressBar while waiting. On success they tell listener and pop this screen; on failure
 * they show a snackbar with the returned error or a generic message.
 */
package uk.valledor.nomify.fragments.admin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlinx.android.synthetic.main.fragment_admin_department_detail.*
import kotlinx.serialization.cbor.Cbor
import uk.valledor.nomify.R
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.models.core.Department
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.TextValidator
import uk.valledor.nomify.utilities.errorMessage

class AdminDepartmentDetailFragment : BaseFragment() {

    /**
     * Each callback fires only after its network call succeeds, just before this screen unwinds.
     */
    interface Listener {
        fun didCreate(department: Department)
        fun didUpdate(department: Department)
        fun didDelete(department: Department)
    }

    /**
     * Null selects add mode; filled from the arguments in onCreate.
     */
    var department: Department? = null
    var listener: Listener? = null

    companion object {
        private const val ARG_DEPARTMENT = "department"

        fun newInstance() : AdminDepartmentDetailFragment {
            return AdminDepartmentDetailFragment()
        }

        fun newInstance(department: Department): AdminDepartmentDetailFragment {
            val frag = AdminDepartmentDetailFragment()
            frag.arguments = Bundle().apply {
                // Encoded with the same serializer that onCreate decodes with, so the two must
                // stay in step; this screen then works on a decoded copy, not the caller's object.
                val data = Cbor.encodeToByteArray(Department.serializer(), department)
                putByteArray(ARG_DEPARTMENT, data)
            }

            return frag
        }
    }

    /**
     * A getter, so the title is worked out from department each time the bar config is read.
     */
    override val barConfig: CustomBarConfig
        get() {
            return CustomBarConfig(
                title = if (department == null) "Add" else "Edit",
                leftIcon = R.drawable.ic_arrow_left,
                leftListener = View.OnClickListener {
                    baseActivity?.unwindFragment()
                },
                rightText = "Save",
                rightListener = View.OnClickListener {
                    save()
                },
            )
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { arguments ->
            arguments.getByteArray(ARG_DEPARTMENT)?.let {  bytes ->
                department = Cbor.decodeFromByteArray(Department.serializer(), bytes)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_admin_department_detail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        display(department)
        buttonDelete.setOnClickListener(deleteListener)
    }

    override fun onResume() {
        super.onResume()
        NomAnalytics.setScreenName(this, "AdminDepartmentDetailFragment")
    }

    private fun display(department: Department?) {
        editTextName.setText(department?.name)
        // Delete applies only to an existing department, so the button is hidden in add mode.
        buttonDelete.visibility = if (department == null) View.GONE else View.VISIBLE
    }

    fun validate(): Boolean {
        var valid = true

        if (!TextValidator(2).check(editTextName)) {
            valid = false
        }

        if (!valid) {
            Snack.show(view, "Please enter a department name.")
        }

        return valid
    }

    fun save() {
        if (!validate()) { return }

        progressBar.visibility = View.VISIBLE

        if (department != null) {
            // Copied to a local val because the property is a var and cannot be smart-cast; the
            // callback then captures this non-null object.
            val department = department!!
            // The name is written into the decoded copy before the request, so didUpdate receives
            // the object with the new name.
            department.name = editTextName.text.toString()
            Network.nominations.putDepartment(department) { result ->
                progressBar?.visibility = View.GONE
                if (result.isSuccess) {
                    listener?.didUpdate(department)
                    baseActivity?.unwindFragment()
                } else {
                    Snack.show(view, result.error ?: errorMessage("save", "department"))
                }
            }
        } else {
            // The reply is destructured into the new department and an error; a non-null
            // department counts as success.
            Network.nominations.postDepartment(editTextName.text.toString()) { (department, error) ->
                progressBar?.visibility = View.GONE
                if (department != null) {
                    listener?.didCreate(department)
                    baseActivity?.unwindFragment()
                } else {
                    Snack.show(view, error ?: errorMessage("save", "department"))
                }
            }
        }
    }

    private val deleteListener = View.OnClickListener { _ ->
        val department = department ?: return@OnClickListener
        progressBar.visibility = View.VISIBLE

        Network.nominations.deleteDepartment(department.id) { result ->
            progressBar?.visibility = View.GONE
            if (result.isSuccess) {
                listener?.didDelete(department)
                baseActivity?.unwindFragment()
            } else {
                Snack.show(view, result.error ?: errorMessage("delete", "department"))
            }
        }
    }
}
