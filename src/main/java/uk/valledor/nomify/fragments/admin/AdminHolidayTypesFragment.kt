/*
 * Lists holiday types loaded from the server and opens the detail fragment to add or edit one.
 * items is the list the adapter shares, so each change to it is followed by a notify call. The
 * plus button opens an empty detail fragment, and tapping a row opens one for that item; both hand
 * over editListener, which appends created types or replaces updated ones by id. refreshData
 * replaces the whole list after each successful fetch and always stops the swipe spinner.
 */
package uk.valledor.nomify.fragments.admin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.util.ArrayList
import uk.valledor.nomify.R
import uk.valledor.nomify.adapters.AdminHolidayTypesAdapter
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.models.holiday.HolidayType
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.views.RecyclerViewWithEmpty
import uk.valledor.nomify.views.SimpleDivider

class AdminHolidayTypesFragment: BaseFragment() {

    companion object {
        fun newInstance(): AdminHolidayTypesFragment {
            return AdminHolidayTypesFragment()
        }
    }

    /**
     * The adapter holds this same list object, so it is changed in place and never reassigned.
     */
    val items: MutableList<HolidayType> = ArrayList()

    /**
     * Opens the detail fragment in create mode, wired to editListener so a new type is appended
     * here.
     */
    private val addButtonListener = View.OnClickListener {
        baseActivity?.also { activity ->
            val fragment = AdminHolidayTypeDetailFragment.newInstance()
            fragment.listener = editListener
            activity.presentFragment(fragment)
        }
    }

    /**
     * Opens the detail fragment with the tapped item, so saving there reports back through
     * editListener.
     */
    private val itemSelectionListener: (HolidayType) -> Unit = { item: HolidayType ->
        baseActivity?.also { activity ->
            val fragment = AdminHolidayTypeDetailFragment.newInstance(item)
            fragment.listener = editListener
            activity.presentFragment(fragment)
        }
    }

    private val editListener: AdminHolidayTypeDetailFragment.Listener = object: AdminHolidayTypeDetailFragment.Listener {
        override fun didCreate(type: HolidayType) {
            // Appends to the end; for example, with 3 items the new one lands at index 3, which is
            // size 4 minus 1.
            items.add(type)
            adapter.notifyItemInserted(items.size - 1)
        }

        override fun didUpdate(type: HolidayType) {
            // Matches by id, because the updated object can be a different instance from the one
            // in the list.
            items.indexOfFirst { it.id == type.id }.let { i ->
                if (i != -1) {
                    items[i] = type
                    adapter.notifyItemChanged(i)
                } else {
                    // An id that is not in the list is treated as a new item and appended.
                    didCreate(type)
                }
            }
        }
    }

    /**
     * Declared after itemSelectionListener because properties initialise top to bottom; declared
     * earlier, it would get an uninitialised lambda.
     */
    val adapter = AdminHolidayTypesAdapter(items, itemSelectionListener)

    override val barConfig: CustomBarConfig
        get() {
            val title   = resources.getString(R.string.title_holiday_types)
            val back    = View.OnClickListener { baseActivity?.unwindFragment() }
            return CustomBarConfig(title = title, rightIcon = R.drawable.ic_plus, leftIcon = R.drawable.ic_arrow_left, leftListener = back, rightListener = addButtonListener)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Skips the fetch when this instance already holds items, for example when its view is
        // rebuilt from the back stack.
        if (items.isEmpty()) refreshData(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_admin_departments, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<RecyclerViewWithEmpty>(R.id.recyclerView).layoutManager = null
        view.findViewById<RecyclerViewWithEmpty>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerViewWithEmpty>(R.id.recyclerView).emptyView = view.findViewById<TextView>(R.id.textViewEmpty)
        view.findViewById<RecyclerViewWithEmpty>(R.id.recyclerView).adapter = adapter

        // A pull-to-refresh passes true, while the first load from onCreate passes false.
        view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            refreshData(true)
        }
        view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setColorSchemeColors(view.context.getThemeColor(R.attr.primaryDark))

        view.findViewById<RecyclerViewWithEmpty>(R.id.recyclerView).addItemDecoration(SimpleDivider(view.findViewById<RecyclerViewWithEmpty>(R.id.recyclerView).context))
    }

    override fun onResume() {
        super.onResume()

        NomAnalytics.setScreenName(this, "AdminHolidayTypesFragment")
    }

    /**
     * The flag is passed to getTypes unchanged.
     */
    fun refreshData(isSwipeRefresh: Boolean) {
        Network.holiday.getTypes(isSwipeRefresh) { r ->
            view?.also { v->
                v.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.apply {
                    isRefreshing = false
                }
            }

            // A null result leaves the current list as it is, and no error is shown.
            r.result?.also {
                // Clearing and refilling keeps the list object the adapter shares, and
                // notifyDataSetChanged redraws every row.
                this.items.clear()

                this.items.addAll(it)
                adapter.notifyDataSetChanged()
            }
        }
    }

}
