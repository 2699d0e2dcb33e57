/*
 * Lists the user's locations fetched through Network.locations and lets them add or edit a
 * location in LocationEditFragment, or swipe one away with an undo option. The mutable items list
 * is the one the adapter reads, and each change to it is followed by the matching adapter notify
 * call. editListener is handed to every edit screen it opens and merges whatever location comes
 * back, matching by id. A swiped row leaves the list at once, but the server delete runs only when
 * the snackbar closes without Undo, and a failed delete puts the row back.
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
import com.google.android.material.snackbar.Snackbar
import uk.valledor.nomify.R
import uk.valledor.nomify.adapters.LocationAdapter
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.models.core.Location
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.utilities.SwipeAction
import uk.valledor.nomify.utilities.SwipeActionCallback
import uk.valledor.nomify.views.RecyclerViewWithEmpty
import uk.valledor.nomify.views.SimpleDivider

class LocationsFragment : BaseFragment() {
    companion object {
        fun newInstance(): LocationsFragment {
            return LocationsFragment()
        }
    }

    /**
     * Changed in place and never reassigned, so the adapter built from it below keeps seeing the
     * current rows.
     */
    val items = mutableListOf<Location>()
    /**
     * Tapping a row opens the edit screen for that location with editListener attached, so saved
     * edits come back through the same merge as new locations.
     */
    private val itemSelectionListener: (Location) -> Unit = { location ->
        // Handle item click
        val fragment = LocationEditFragment.newInstance(location)
        fragment.listener = editListener
        baseActivity?.presentFragment(fragment)
    }
    val adapter = LocationAdapter(items, itemSelectionListener)

    /**
     * Merges by id. With ids [3, 7], a returned id 7 replaces index 1 and refreshes that row,
     * while a returned id 9 is appended at index 2 with notifyItemInserted(2).
     */
    var editListener: (Location) -> Unit = { newLocation ->
        val index = items.indexOfFirst { it.id == newLocation.id }

        if (index != -1) {
            // Replace the object at that index
            items[index] = newLocation
            adapter.notifyItemChanged(index)
        } else {
            items.add(newLocation)
            adapter.notifyItemInserted(items.size - 1)
        }
    }

    override val barConfig = CustomBarConfig(
        title = "Locations",
        rightIcon = R.drawable.ic_plus,
        leftIcon = R.drawable.ic_arrow_left,
        leftListener = View.OnClickListener {
            baseActivity?.unwindFragment()
        },
        rightListener = View.OnClickListener {
            // No location is passed, so the edit screen creates a new one, and editListener
            // appends it because its id is not yet listed.
            val fragment = LocationEditFragment.newInstance()
            fragment.listener = editListener
            baseActivity?.presentFragment(fragment)
        }
    )

    /**
     * The location and its index are captured before removal, so Undo or a failed server delete
     * can put the same object back.
     */
    private val deleteCallback: (Int, RecyclerView.ViewHolder) -> Unit = { index, _ ->
        val location = items[index]
        items.removeAt(index)
        adapter.notifyItemRemoved(index)

        // Show an undo option on a snackbar
        val snackbar = Snackbar.make(requireView(), "Location deleted", Snackbar.LENGTH_LONG).apply {
            setAction("Undo") {
                // Reinsert the item and notify the adapter
                undoDelete(index, location)
            }

            addCallback(object : Snackbar.Callback() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    // DISMISS_EVENT_ACTION means Undo was pressed. Any other way the snackbar
                    // closes commits the delete on the server.
                    if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                        // Call the delete method if the user didn't press undo
                        Network.locations.delete(location.id) {
                            if (!it.isSuccess) {
                                // A failed server delete restores the row through the same path as
                                // Undo.
                                undoDelete(index, location)
                            }
                        }
                    }
                }
            })
        }
        snackbar.show()
    }

    private val deleteAction = SwipeAction(
        text = "Delete",
        didSwipe = deleteCallback
    )

    // This function is where we undo the deletion and reinsert the item into the list
    private fun undoDelete(index: Int, location: Location) {
        // A refresh meanwhile may have listed the location again, so it is not added twice.
        if (items.any { it.id == location.id }) return
        // Reinsert the location at its original position, or last if rows have gone since
        val at = minOf(index, items.size)
        // With index 4 and only 2 rows left, at is 2, so the location goes to the end.
        items.add(at, location)
        adapter.notifyItemInserted(at)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fetch starts before any view exists. Its callback only touches the view through
        // view?, and rows loaded early are shown once the adapter is attached in onViewCreated.
        refreshData()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_locations, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerViewWithEmpty>(uk.valledor.nomify.R.id.recyclerView).layoutManager = null
        requireView().findViewById<RecyclerViewWithEmpty>(uk.valledor.nomify.R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerViewWithEmpty>(uk.valledor.nomify.R.id.recyclerView).emptyView = requireView().findViewById<TextView>(uk.valledor.nomify.R.id.textViewEmpty)
        // The adapter was created with the fragment, so any rows already in items appear as soon
        // as it is attached.
        requireView().findViewById<RecyclerViewWithEmpty>(uk.valledor.nomify.R.id.recyclerView).adapter = adapter
        requireView().findViewById<SwipeRefreshLayout>(uk.valledor.nomify.R.id.swipeRefreshLayout).setOnRefreshListener { refreshData() }
        requireView().findViewById<SwipeRefreshLayout>(uk.valledor.nomify.R.id.swipeRefreshLayout).setColorSchemeColors(view.context.getThemeColor(R.attr.primaryDark))
        requireView().findViewById<RecyclerViewWithEmpty>(uk.valledor.nomify.R.id.recyclerView).addItemDecoration(SimpleDivider(requireView().findViewById<RecyclerViewWithEmpty>(uk.valledor.nomify.R.id.recyclerView).context))
        // Swipes go to deleteAction, whose didSwipe is deleteCallback, called with the row index.
        ItemTouchHelper(SwipeActionCallback(view.context, deleteAction)).apply {
            attachToRecyclerView(requireView().findViewById<RecyclerViewWithEmpty>(uk.valledor.nomify.R.id.recyclerView))
        }
    }

    fun refreshData() {
        // The spinner stops whether or not the fetch worked. The rows are only replaced when
        // result.result is non-null, so a failed fetch keeps the current list.
        Network.locations.get { result ->
            view?.findViewById<SwipeRefreshLayout>(uk.valledor.nomify.R.id.swipeRefreshLayout)?.isRefreshing = false
            result.result?.let { it ->
                items.clear()
                items.addAll(it)
                // The whole list is swapped, so a full data-set change is signalled instead of
                // per-row updates.
                adapter.notifyDataSetChanged()
            }
        }
    }
}
