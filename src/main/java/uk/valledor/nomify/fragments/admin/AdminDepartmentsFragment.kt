/*
 * Lists departments for admin editing, starting from the departments cached in SessionData and
 * fetching them from the network when the cache is empty or the user swipes to refresh. Tapping a
 * row or the plus icon opens a detail fragment for editing or creating a department, which reports
 * back through a shared listener. That listener changes the list in place, notifies the adapter of
 * the exact position, and writes the list back to SessionData.
 */
package uk.valledor.nomify.fragments.admin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.fragment_admin_departments.*
import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.adapters.AdminDepartmentsAdapter
import uk.valledor.nomify.models.core.Department
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.network.SessionData
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.views.SimpleDivider

class AdminDepartmentsFragment : BaseFragment() {
    companion object {
        fun newInstance(): AdminDepartmentsFragment {
            return AdminDepartmentsFragment()
        }
    }

    /**
     * Starts as a mutable copy of the cached departments; a null cache gives an empty list, which
     * makes onCreate fetch from the network.
     */
    val items = SessionData.departments?.toMutableList() ?: mutableListOf()
    /**
     * The adapter holds this same list instance, so every change to items must be followed by an
     * adapter notify call.
     */
    val adapter = AdminDepartmentsAdapter(items, { itemSelected(it) })

    /**
     * The right icon opens the detail fragment with no department, for creating one.
     */
    override val barConfig = CustomBarConfig(
        title = "Departments",
        rightIcon = R.drawable.ic_plus,
        leftIcon = R.drawable.ic_arrow_left,
        leftListener = View.OnClickListener { baseActivity?.unwindFragment() },
        rightListener = View.OnClickListener { baseActivity?.presentFragment(AdminDepartmentDetailFragment.newInstance().also { it.listener = editListener }) }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fetches only when the cache gave nothing; otherwise the cached list is shown without a
        // network call.
        if (items.isEmpty()) {
            refreshData()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_admin_departments, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup adapter
        recyclerView.layoutManager = null
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.emptyView = textViewEmpty
        recyclerView.adapter = adapter

        // Setup refresh
        swipeRefreshLayout.setOnRefreshListener { refreshData() }
        swipeRefreshLayout.setColorSchemeColors(view.context.getThemeColor(R.attr.primaryDark))
        recyclerView.addItemDecoration(SimpleDivider(recyclerView.context))
    }

    override fun onResume() {
        super.onResume()
        NomAnalytics.setScreenName(this, "AdminDepartmentsFragment")
    }

    fun refreshData() {
        // The spinner is stopped whether or not a result arrived, and the ?. skips it if the view
        // is gone; a null result leaves the current list unchanged.
        Network.nominations.getDepartments { response ->
            swipeRefreshLayout?.isRefreshing = false

            response.result?.let {
                items.clear()
                items.addAll(it)
                adapter.notifyDataSetChanged()
            }
        }
    }

    private fun itemSelected(department: Department) {
        baseActivity?.presentFragment(AdminDepartmentDetailFragment.newInstance(department).also { it.listener = editListener })
    }

    /**
     * The same listener serves both create and edit, so the list stays in step whichever path was
     * taken.
     */
    private val editListener = object : AdminDepartmentDetailFragment.Listener {
        override fun didCreate(department: Department) {
            items.add(department)
            // The new department is appended, so its index is size - 1: three items become four,
            // and position 3 is notified.
            adapter.notifyItemInserted(items.size - 1)

            SessionData.departments = items
        }

        override fun didUpdate(department: Department) {
            // Rows are matched by id; an id that is not in the list is treated as a create and
            // appended.
            val index = items.indexOfFirst { it.id == department.id }
            if (index >= 0) {
                items[index] = department
                adapter.notifyItemChanged(index)

                SessionData.departments = items
            }
            else {
                didCreate(department)
            }
        }

        override fun didDelete(department: Department) {
            // A department that is not in the list is ignored, and SessionData is left unchanged.
            val index = items.indexOfFirst { it.id == department.id }
            if (index >= 0) {
                items.removeAt(index)
                adapter.notifyItemRemoved(index)

                SessionData.departments = items
            }
        }
    }
}
