/*
 * Lets the user pick departments from the session's cached department list, shown in a
 * RecyclerView. The fragment owns the selection set and passes it to `DepartmentAdapter` along
 * with a wrapper callback. The wrapper forwards the set to `selectionChangeListener`, so a caller
 * may assign or replace that listener at any time, even after the adapter exists.
 */
package uk.valledor.nomify.fragments.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.fragment_post_departments.view.*
import uk.valledor.nomify.R
import uk.valledor.nomify.adapters.DepartmentAdapter
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.models.core.Department
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.network.SessionData
import uk.valledor.nomify.views.SimpleDivider

class PostDepartmentsFragment : BaseFragment() {
    /**
     * Unlike the notifications screen, back always unwinds the fragment stack and never finishes
     * the activity.
     */
    override val barConfig: CustomBarConfig = CustomBarConfig(
            title = "Select Departments",
            leftIcon = R.drawable.ic_arrow_left,
            leftListener = { baseActivity?.unwindFragment() }
        )

    private lateinit var adapter: DepartmentAdapter
    /**
     * Read once when the fragment is constructed. A null session list yields no rows.
     */
    private val departments: List<Department> = SessionData.departments ?: emptyList()
    /**
     * Public, so callers can pre-fill or read back the same set instance the adapter receives.
     */
    val selectedDepartments: MutableSet<Department> = mutableSetOf()
    var selectionChangeListener: (Set<Department>) -> Unit = {}
    /**
     * The listener is looked up on each call rather than captured, which is what lets later
     * reassignments of `selectionChangeListener` take effect.
     */
    private var selectionChangeListenerWrapper: () -> Unit = {
        selectionChangeListener(selectedDepartments)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built once per fragment instance, so a recreated view reattaches the same adapter with
        // its selection intact.
        adapter = DepartmentAdapter(departments, selectedDepartments, selectionChangeListenerWrapper)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_post_departments, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().recyclerView.layoutManager = LinearLayoutManager(context)
        requireView().recyclerView.adapter = adapter
        requireView().recyclerView.addItemDecoration(SimpleDivider(requireView().recyclerView.context))
    }

    companion object {
        fun newInstance(): PostDepartmentsFragment {
            return PostDepartmentsFragment()
        }
    }
}
