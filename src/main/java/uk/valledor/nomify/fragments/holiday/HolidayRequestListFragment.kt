/*
 * A fragment that lists holiday requests in a RecyclerView and lets the user act on them. A swipe
 * deletes a row or asks for its cancellation, and a selection bar deletes or exports several rows
 * at once. The `holidays`, `stats` and `selected` collections are handed by reference to
 * HolidayAdapter, so every change to them is followed by an adapter notification. Swipe actions
 * change the list at once but only call the network when their snackbar is dismissed without Undo.
 * The parent fragment is the delegate for selection, refresh and deletion events. `holidayAdapter`
 * is created in onViewCreated, so anything that touches it, including setting
 * `isMultipleSelectionEnabled`, must wait until then.
 */
package uk.valledor.nomify.fragments.holiday

import android.animation.LayoutTransition
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import kotlin.properties.Delegates
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import uk.valledor.nomify.App
import uk.valledor.nomify.R
import uk.valledor.nomify.adapters.HolidayAdapter
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.extensions.indexOfOrNull
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.models.holiday.HolidayRequest
import uk.valledor.nomify.models.holiday.HolidayStats
import uk.valledor.nomify.models.holiday.HolidayStatus
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.network.SessionData
import uk.valledor.nomify.processors.HolidayProcessor
import uk.valledor.nomify.utilities.HolidayHelper
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.SwipeAction
import uk.valledor.nomify.utilities.SwipeActionCallback
import uk.valledor.nomify.utilities.errorMessage
import uk.valledor.nomify.views.RecyclerViewWithEmpty

class HolidayRequestListFragment : Fragment() {

    /**
     * Assigned in configureRecyclerView; reading it before onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    lateinit var holidayAdapter: HolidayAdapter

    private var selectionTracker: SelectionTracker<String>? = null
    /**
     * The user whose requests are shown; null is treated as the signed-in user both in getAction
     * and in the empty-list text.
     */
    var user: User? = null
    /**
     * Shared with the adapter, so indexes here are adapter positions.
     */
    private val holidays = mutableListOf<HolidayRequest>()
    val stats = mutableListOf<HolidayStats>()

    private val multiDeleteButtonListener = View.OnClickListener { onMultiDeleteClicked(it) }
    private val multiExportButtonListener = View.OnClickListener { onMultiExportClicked(it) }

    /**
     * Shared with the adapter so it can draw the checked state; emptied whenever selection mode is
     * switched off.
     */
    val selected = mutableSetOf<HolidayRequest>()
    /**
     * Runs after every assignment, even one that repeats the current value, and needs both the
     * view and the adapter. A LayoutTransition is attached before the selection bar changes
     * visibility and removed afterwards, so only this toggle is animated.
     */
    var isMultipleSelectionEnabled : Boolean  by Delegates.observable(false) { _, _, newValue ->
        // transition in
        requireView().findViewById<ConstraintLayout>(R.id.layoutPanelContainer).layoutTransition = LayoutTransition()
        holidayAdapter.isInSelectionMode = newValue
        updateEditBarButtons()

        requireView().findViewById<ConstraintLayout>(R.id.layoutSelectionBar).visibility =
            when (newValue) {
                true -> View.VISIBLE
                false -> View.GONE
            }
        // Cleared before notifyDataSetChanged so the rows redraw without checks.
        if(!newValue) { selected.clear() }
        holidayAdapter.notifyDataSetChanged()

        // transition out
        requireView().findViewById<ConstraintLayout>(R.id.layoutPanelContainer).layoutTransition = null
    }

    /**
     * In selection mode this toggles membership: remove returns false when the request was absent,
     * and then it is added. Otherwise the tap goes to the delegate.
     */
    private val holidaySelectionListener: (HolidayRequest) -> Unit = { holidayRequest: HolidayRequest ->
        if(isMultipleSelectionEnabled) {
            if(!selected.remove(holidayRequest)) {
                selected.add(holidayRequest)
            }
            val index = holidays.indexOf(holidayRequest)
            holidayAdapter.notifyItemChanged(index)
            updateEditBarButtons()
        } else {
            delegate?.didSelect(holidayRequest)
        }
    }

    /**
     * The row is removed locally at once. The server delete waits until the snackbar closes for
     * any reason other than Undo, such as a timeout or swipe. If the server call fails, the
     * request is put back at its old index.
     */
    private val deleteCallback = callback@{ index: Int, _: RecyclerView.ViewHolder ->
        val request = holidays[index]
        removeRequest(request, index)

        val snack = Snackbar
            .make(requireView(), "Holiday Request Deleted", Snackbar.LENGTH_LONG)

        snack.setAction("Undo") {
            undoDelete(index, request)
        }

        snack.addCallback(object: Snackbar.Callback() {
            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                // DISMISS_EVENT_ACTION means Undo was tapped, and the Undo handler has already
                // reinserted the row.
                if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                    Network.holiday.delete(request.id) {
                        if (!it.isSuccess) {
                            undoDelete(index, request)
                        } else {
                            delegate?.refreshStats()
                            NomAnalytics.logHolidayDelete(context, request)
                        }
                    }
                }
            }
        })

        snack.show()
    }

    /**
     * Marks the request cancelled locally and only posts the cancellation when the snackbar closes
     * without Undo; a failed post reverts the flag and shows the error.
     */
    private val cancelCallback = callback@{ index: Int, _: RecyclerView.ViewHolder ->
        val request = holidays[index]
        holidays[index].isCancelled = true
        holidayAdapter.notifyItemChanged(index)

        val snack = Snackbar
            .make(requireView(), "Cancellation Requested", Snackbar.LENGTH_LONG)
        snack.setAction("Undo") {
            undoCancel(index)
        }
        snack.addCallback(object: Snackbar.Callback() {
            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                    Network.holiday.postCancel(request.id) {
                        if (!it.isSuccess) {
                            undoCancel(index)
                            Snack.show(view, it.error ?: errorMessage("request cancellation of", "request"))
                        }
                    }
                }
            }
        })
        snack.show()
    }

    private val deleteAction: SwipeAction = SwipeAction("Delete", didSwipe = deleteCallback)
    /**
     * Lazy, so the theme colour is read on the first swipe rather than at construction, when the
     * fragment has no context yet; the colour is null if there is still no context.
     */
    private val cancelAction: SwipeAction by lazy {
        SwipeAction("Request Cancellation", this.context?.let { context?.getThemeColor(R.attr.backgroundDark) }, didSwipe = cancelCallback)
    }

    /**
     * Built while the fragment is constructed, before it has a context, hence the application
     * context fallback. The lambda picks the swipe action for each row from getAction, returning
     * null for NONE.
     */
    private val itemTouchHelper = ItemTouchHelper(
        SwipeActionCallback(
            context ?: App.applicationContext
        ) { position, _ ->
            val request = holidays[position]
            when(getAction(request)) {
                RequestAction.DELETE -> {
                    deleteAction
                }
                RequestAction.CANCEL -> {
                    cancelAction
                }
                RequestAction.NONE -> {
                    null
                }
            }
        }
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater
        .inflate(R.layout.fragment_holiday_request_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        configureRecyclerView()

        requireView().findViewById<TextView>(R.id.buttonMultiDelete).setOnClickListener(multiDeleteButtonListener)
        requireView().findViewById<TextView>(R.id.buttonMultiExport).setOnClickListener(multiExportButtonListener)
    }

    /**
     * Passes any saved bundle to the selection tracker when one exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            selectionTracker?.onRestoreInstanceState(savedInstanceState)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        selectionTracker?.onSaveInstanceState(outState)
    }

    /**
     * Until setHolidays runs, the progress spinner acts as the empty view, so it shows while the
     * list is still empty. Pull-to-refresh only asks the delegate to reload.
     */
    private fun configureRecyclerView() {
        holidayAdapter = HolidayAdapter(holidays, stats, selected, holidaySelectionListener)
        requireView().findViewById<RecyclerViewWithEmpty>(R.id.recyclerView).emptyView = requireView().findViewById<MaterialProgressBar>(R.id.progressSpinner)
        requireView().findViewById<RecyclerViewWithEmpty>(R.id.recyclerView).adapter = this@HolidayRequestListFragment.holidayAdapter
        requireView().findViewById<RecyclerViewWithEmpty>(R.id.recyclerView).layoutManager = HolidayLinearLayout(requireContext())

        itemTouchHelper.attachToRecyclerView(requireView().findViewById<RecyclerViewWithEmpty>(R.id.recyclerView))

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            delegate?.refresh()
        }

        view?.context?.getThemeColor(R.attr.primaryDark)?.let {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setColorSchemeColors(it)
        }
    }

    /**
     * With nothing selected this acts on every request; otherwise it acts on the selection. Only
     * requests that getAction allows to be deleted are kept. Example: 5 requests with 2 not
     * deletable gives excluded = 2, and the dialog offers to delete the other 3 requests.
     */
    private fun onMultiDeleteClicked(view: View) {
        if(holidays.isEmpty()) { return }

        // toList copies the collection, so later removals from `holidays` or `selected` do not
        // change what is deleted.
        val requests = if(selected.isEmpty()) holidays.toList() else selected.toList()
        val deletable = requests.filter { getAction(it) == RequestAction.DELETE }

        val excluded = requests.size - deletable.size

        if(deletable.isEmpty()) {
            val builder = AlertDialog.Builder(view.context)
            builder.setMessage("You aren't allowed to delete approved requests that have already happened.")
            builder.setPositiveButton("Ok") { _, _ -> }
            builder.show()
        } else {
            val s = if (deletable.size == 1) "" else "s"
            val description = if(excluded > 0)
                "You aren't allowed to delete approved requests that have already happened, would you like to delete the other ${deletable.size} request$s anyway?"
            else
                "Are you sure you want to delete ${deletable.size} request$s?"

            val builder = AlertDialog.Builder(view.context)
            builder.setMessage(description)
            builder.setPositiveButton("Delete") { _, _ -> deleteHolidays(deletable) }
            builder.setNeutralButton("Cancel") { _, _ -> }
            builder.show()
        }
    }

    /**
     * With no selection, only approved requests are exported; a selection is exported as it
     * stands. Selection mode is then switched off through the parent HolidayFragment.
     */
    private fun onMultiExportClicked(view: View) {
        if (holidays.isEmpty()) {
            return
        }
        val requests = if (selected.isEmpty()) {
            holidays.filter { it.response?.status == HolidayStatus.APPROVED }
        } else selected.toList()
        exportHolidays(requests)
        (parentFragment as? HolidayFragment)?.isMultipleSelectionEnabled = false
    }

    /**
     * The export result is reported as a snackbar with one of three messages.
     */
    private fun exportHolidays(requests: List<HolidayRequest>) {
        HolidayHelper.export(requests, parentFragment ?: this) {
            when (it) {
                HolidayHelper.ExportResult.SUCCESS -> {
                    Snack.show(view, "Holidays Exported")
                }
                HolidayHelper.ExportResult.PARTIAL_SUCCESS -> {
                    Snack.show(view, "Holidays Exported (With Errors)")
                }
                HolidayHelper.ExportResult.FAIL -> {
                    Snack.show(view, "Holiday Export Failed")
                }
            }
        }
    }

    /**
     * Sends one delete per request without waiting for the others. Each response bumps a counter
     * and calls checkForCompletion, which finishes once the counts add up to the list size.
     * Example: 3 requests with 2 successes and 1 failure shows "2 Deleted, 1 Error".
     */
    private fun deleteHolidays(requests: List<HolidayRequest>){
        requireView().findViewById<MaterialProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        Log.i("@HolidayFragment", "deleteRequests called")
        var successCount = 0
        var failCount = 0
        var complete = false

        // Hides the progress bar, leaves selection mode, reports the totals and asks the delegate
        // to refresh stats, and marks the run complete.
        fun checkForCompletion(){
            if(successCount + failCount >= requests.size) {
                requireView().findViewById<MaterialProgressBar>(R.id.progressBar).visibility = View.GONE
                (parentFragment as? HolidayFragment)?.isMultipleSelectionEnabled = false
                complete = true
                if(failCount == 0) {
                    val s = if(requests.size == 1) "" else "s"
                    Snack.show(requireView().findViewById<ConstraintLayout>(R.id.layoutPanelContainer), "${requests.size} Request$s Deleted")
                } else {
                    val s = if(failCount == 1) "" else "s"
                    Snack.show(requireView().findViewById<ConstraintLayout>(R.id.layoutPanelContainer), "$successCount Deleted, $failCount Error$s")
                }
                delegate?.refreshStats()
            }
        }

        // After 30000 ms the completion check runs once more if the run has not finished.
        Handler().postDelayed({
            if(!complete) {
                checkForCompletion()
            }
        }, 30000)

        requests.forEach { request ->
            Network.holiday.delete(request.id) {
                if (it.isSuccess) {
                    successCount++
                    removeRequest(request)
                    NomAnalytics.logHolidayDelete(context, request)
                } else {
                    failCount++
                }
                checkForCompletion()
            }
        }
    }

    /**
     * Reinserts at the index the row had when it was swiped and tells the delegate, which reverses
     * the earlier didDelete.
     */
    private fun undoDelete(index: Int, request: HolidayRequest){
        this.holidays.add(index, request)
        this.holidayAdapter.notifyItemInserted(index)
        delegate?.undoDelete(request)
    }

    private fun undoCancel(index: Int) {
        // Clears the local cancelled flag and redraws just that row.
        holidays[index].isCancelled = false
        holidayAdapter.notifyItemChanged(index)
    }

    private enum class RequestAction {
        CANCEL,
        DELETE,
        NONE
    }

    /**
     * The rules are checked in order. An admin can always delete. With cancel approval required,
     * an approved request of the user's own that is not yet cancelled gets CANCEL. With delete
     * permission, a request of the user's own or of their approvee gets DELETE unless it is
     * approved and already in progress or complete. Everything else gets NONE. Example: an
     * approved future request of the user's own, with cancel approval required, gets CANCEL.
     */
    private fun getAction(request: HolidayRequest): RequestAction {
        val user = user
        // A null user counts as the signed-in user.
        val isSelf = user?.let { it.id == SessionData.user?.id } ?: true
        val isApproveeOfMe = user?.myApprovee ?: false
        // Only an approved request that is in progress or complete counts as approved here, so an
        // approved future request can still be deleted.
        val isApproved = (request.isInProgress || request.isComplete) && request.response?.status == HolidayStatus.APPROVED

        if (SessionData.user?.isAdmin == true) {
            return RequestAction.DELETE
        }

        if(Config.standard.holiday.requiresCancelApproval) {
            if(request.response?.status == HolidayStatus.APPROVED && isSelf && !request.isCancelled) {
                return RequestAction.CANCEL
            }
        }

        if(Config.standard.holiday.permissions.delete) {
            if((isSelf || isApproveeOfMe) && !isApproved) {
                return RequestAction.DELETE
            }
        }

        return RequestAction.NONE
    }

    /**
     * Delete is enabled only when at least one request is selected and every selected request is
     * deletable. Example: 3 selected with 1 not deletable gives excluded = 1, so the button is
     * disabled. The export label shows the selected count, or "Export Approved" when there is
     * none.
     */
    internal fun updateEditBarButtons() {
        val selectedCount = selected.size
        val deletable = selected.filter { getAction(it) == RequestAction.DELETE }

        val excluded = selectedCount - deletable.size
        requireView().findViewById<TextView>(R.id.buttonMultiDelete).apply {
            isEnabled = deletable.isNotEmpty() && excluded == 0
            setTextColor(context.getThemeColor(
                if(isEnabled) R.attr.primaryMedium else R.attr.textMedium
            ))
        }
        requireView().findViewById<TextView>(R.id.buttonMultiExport).apply {
            text = if(selectedCount == 0) "Export Approved" else "Export $selectedCount"
        }
    }

    /**
     * Replaces the spinner with the text view as the empty view and stops both loading indicators.
     * A null list keeps the current rows but still updates the empty text.
     */
    internal fun setHolidays(requests: List<HolidayRequest>?, type: HolidayProcessor.FilterType) {
        view?.findViewById<RecyclerViewWithEmpty>(R.id.recyclerView)?.emptyView = view?.findViewById<TextView>(R.id.textViewEmpty)

        view?.findViewById<MaterialProgressBar>(R.id.progressSpinner)?.visibility = View.GONE
        view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false

        if (requests != null) {
            holidays.clear()
            holidays.addAll(requests)
            holidayAdapter.notifyDataSetChanged()
        }

        val holidayWord = context?.resources?.getString(R.string.holiday)?.toLowerCase() ?: "holiday"
        // Another user's first name plus "'s" is used, and "Your" is used for the signed-in user
        // or when no user is set.
        val subject = user?.takeIf { user -> user.id != SessionData.user?.id }?.let {
            it.firstname + "'s"
        } ?: "Your"

        view?.findViewById<TextView>(R.id.textViewEmpty)?.text = when(type) {
            is HolidayProcessor.FilterType.Future -> when(type.status) {
                HolidayStatus.REJECTED -> "$subject rejected $holidayWord requests will appear here"
                HolidayStatus.PENDING -> "$subject pending $holidayWord requests will appear here"
                HolidayStatus.APPROVED -> "$subject approved $holidayWord requests will appear here"
                null -> {"$subject $holidayWord requests will appear here"}
            }
            is HolidayProcessor.FilterType.Past -> "$subject approved $holidayWord requests in the past will appear here"
        }
    }

    /**
     * Appends to the end of the list and tells the adapter a row was added there.
     */
    fun addHoliday(request: HolidayRequest) {
        this.holidays.add(request)
        holidayAdapter.notifyItemAppended()
    }

    /**
     * The delegate is told before the position is looked up, so it hears of the removal even when
     * the request is not in the list and nothing is removed. The touch helper is detached and
     * reattached, which drops any swipe state it still holds for the removed row.
     */
    internal fun removeRequest(request: HolidayRequest, index: Int? = null) {
        delegate?.didDelete(request)
        val position = index ?: holidays.indexOfOrNull(request) ?: return
        holidays.removeAt(position)
        itemTouchHelper.attachToRecyclerView(null)
        itemTouchHelper.attachToRecyclerView(requireView().findViewById<RecyclerViewWithEmpty>(R.id.recyclerView))
        holidayAdapter.notifyDataSetChanged()
    }

    /**
     * This is null unless the parent fragment implements HolidayRequestDelegate; while it is null,
     * every delegate call is skipped.
     */
    val delegate: HolidayRequestDelegate?
        get() = parentFragment as? HolidayRequestDelegate

    /**
     * Builds the fragment with no arguments; the user and the requests are set afterwards.
     */
    companion object {
        fun newInstance() = HolidayRequestListFragment()
    }
}
