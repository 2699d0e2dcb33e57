/*
 * Shows a pull-to-refresh list of Domain entries loaded by Network.config.getAccess. The user can
 * add one through EmployeeAccessDetailFragment and delete one by swiping its row. The items list
 * is the one EmployeeAccessAdapter was built with, and each change to it is followed by a matching
 * notify call on the adapter. The first load starts in onCreate, before the view exists.
 * onViewCreated then wires the RecyclerView, swipe handler and refresh layout, and each network
 * reply updates the list whenever it arrives.
 */
package uk.valledor.nomify.fragments.more

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import uk.valledor.nomify.R
import uk.valledor.nomify.adapters.EmployeeAccessAdapter
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.models.misc.Domain
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.SwipeAction
import uk.valledor.nomify.utilities.SwipeActionCallback
import uk.valledor.nomify.utilities.errorMessage
import uk.valledor.nomify.views.RecyclerViewWithEmpty
import uk.valledor.nomify.views.SimpleDivider

class EmployeeAccessFragment : BaseFragment() {

    companion object {
        fun newInstance(): EmployeeAccessFragment {
            return EmployeeAccessFragment()
        }
    }

    /**
     * Given to each detail fragment opened from the plus icon. A new domain is appended, so the
     * adapter is told about the last index: with 3 items, the new one lands at index 3.
     */
    private val addListener = object : EmployeeAccessDetailFragment.Listener {
        override fun didAdd(domain: Domain) {
            items.add(domain)
            adapter.notifyItemInserted(items.size - 1)
        }
    }

    override val barConfig: CustomBarConfig = CustomBarConfig(
        title = "Employee Access",
        rightIcon = R.drawable.ic_plus,
        leftIcon = R.drawable.ic_arrow_left,
        leftListener = View.OnClickListener {
            baseActivity?.let { activity ->
                activity.unwindFragment()
            }
        },
        rightListener = View.OnClickListener {
            baseActivity?.let { activity ->
                activity.presentFragment(EmployeeAccessDetailFragment.newInstance().also {
                    it.listener = addListener
                })
            }
        }
    )

    /**
     * refreshData and the callbacks change this list in place and then notify the adapter with
     * matching positions.
     */
    var items = mutableListOf<Domain>()

    val adapter = EmployeeAccessAdapter(items)

    private val shouldDeleteCallback: (RecyclerView.ViewHolder) -> Boolean = {
        true
    }

    // Removes the row at once and puts it back if the server delete fails.
    private val deleteCallback: (Int, RecyclerView.ViewHolder) -> Unit = { i, _ ->
        val item = items[i]
        items.removeAt(i)
        adapter.notifyItemRemoved(i)
        Network.config.deleteDomain(item.id) {
            // On failure the item goes back at its old index (or last if rows have gone since), so
            // the row reappears where it was.
            if (!it.isSuccess) {
                // For example, if i is 4 and only 3 items remain when the reply comes, at becomes
                // 3. add then places the item at the end and never past the size.
                val at = minOf(i, items.size)
                items.add(at, item)
                adapter.notifyItemInserted(at)
                Snack.show(view, it.error ?: errorMessage("delete", "domain"))
            } else {
                Snack.show(view, "Domain Deleted")
            }
        }
    }

    /**
     * Labels the swipe "Delete" and hands it to deleteCallback, which takes the row index first.
     */
    private val swipeAction = SwipeAction(
        text = "Delete",
        didSwipe = deleteCallback
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_employee_access, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loading starts before the view exists. The reply only fills items and notifies the
        // adapter, and the spinner line is skipped while view is null.
        refreshData()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.requireView().findViewById<RecyclerViewWithEmpty>(R.id.recyclerView).layoutManager = null
        requireView().findViewById<RecyclerViewWithEmpty>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerViewWithEmpty>(R.id.recyclerView).emptyView = requireView().findViewById<TextView>(R.id.textViewEmpty)
        requireView().findViewById<RecyclerViewWithEmpty>(R.id.recyclerView).adapter = adapter
        // Swipe handling needs a Context. If the fragment has none, the method returns here, so
        // the refresh listener, spinner colours and divider below are not set up either.
        context?.let {
            val callback: ItemTouchHelper.Callback = SwipeActionCallback(it, swipeAction)
            val itemTouchHelper = ItemTouchHelper(callback)
            itemTouchHelper.attachToRecyclerView(requireView().findViewById<RecyclerViewWithEmpty>(R.id.recyclerView))
        } ?: return

        // Pulling down reloads the whole list, and refreshData's reply stops the spinner.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            refreshData()
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setColorSchemeColors(view.context.getThemeColor(R.attr.primaryDark))

        requireView().findViewById<RecyclerViewWithEmpty>(R.id.recyclerView).addItemDecoration(
            SimpleDivider(
                requireView().findViewById<RecyclerViewWithEmpty>(R.id.recyclerView).context
            )
        )
    }

    fun refreshData() {
        Network.config.getAccess {
            // The spinner is stopped whether or not the call succeeded. If the view is gone by the
            // time the reply arrives, this line does nothing, but the items below are still
            // updated.
            view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
            // When the result is null the current rows stay as they are. Otherwise the whole list
            // is replaced and redrawn with one full notify.
            if (it.result != null) {
                items.clear()
                items.addAll(it.result)
                adapter.notifyDataSetChanged()
            }
        }
    }

}
