/*
 * Shows holiday requests to an admin as a sectioned list that can be filtered by status.
 * refreshData fetches every request and the decline reasons from Network.holiday. updateRequests
 * then builds an AdminHolidayProcessor over the requests, and updateFilter copies the chosen
 * status's sections and headers into the lists the adapter reads. Tapping a row opens a detail
 * screen, and its update callback puts the edited request back and runs the same rebuild. The
 * bar's add button leads through a colleague picker to a new booking.
 */
package uk.valledor.nomify.fragments.admin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.fragment_admin_holiday.view.*
import uk.valledor.nomify.R
import uk.valledor.nomify.adapters.AdminHolidayAdapter
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.extensions.indexOfOrNull
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.fragments.PeopleFragment
import uk.valledor.nomify.fragments.holiday.HolidayFragment
import uk.valledor.nomify.models.holiday.HolidayDeclineReason
import uk.valledor.nomify.models.holiday.HolidayRequest
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.models.internal.Filter
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.network.SessionData
import uk.valledor.nomify.processors.AdminHolidayProcessor
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.views.SimpleDivider

class AdminHolidayFragment: BaseFragment() {

    /**
     * filterView holds these instances, and filtersChangedListener matches the selected one
     * against them; any Filter that none of the branches matches becomes ALL.
     */
    private val filterAll = Filter("All")
    private val filterPending = Filter("Pending")
    private val filterApproved = Filter("Approved")
    private val filterRejected = Filter("Rejected")
    private val filterCancelled = Filter("Cancellations")

    /**
     * Raw requests that feed the processor; refreshData replaces the whole list, and
     * didUpdateListener replaces single entries.
     */
    private val requests = mutableListOf<HolidayRequest>()
    /**
     * Stays null until the first successful fetch, so until then updateFilter exits before
     * notifying the adapter.
     */
    private var processor: AdminHolidayProcessor? = null
    /**
     * Stays null until getDeclineReasons answers, and a detail screen opened before then receives
     * null.
     */
    private var declineReasons: List<HolidayDeclineReason>? = null
    /**
     * These two lists are cleared and refilled in place and never reassigned, because the adapter
     * keeps references to these exact instances.
     */
    private val processedRequests = mutableListOf<List<HolidayRequest>>()
    private val sectionHeaders = mutableListOf<String>()

    /**
     * Reads declineReasons at the moment of the tap, so a detail screen opened later gets reasons
     * that arrived in the meantime.
     */
    private val listener: (HolidayRequest) -> Unit = {
        val holidayDetailsFragment = AdminHolidayDetailFragment.newInstance(it)
        holidayDetailsFragment.declineReasons = declineReasons
        holidayDetailsFragment.didUpdateListener = didUpdateListener
        baseActivity?.presentFragment(holidayDetailsFragment)
    }
    var adapter = AdminHolidayAdapter(processedRequests, sectionHeaders, listener)
    /**
     * Set by the caller before the fragment resumes, so that the matching request opens directly.
     */
    var navigationHolidayId: String? = null

    /**
     * An edited request that is found in requests replaces the entry at that index, and the whole
     * processor and filter pipeline runs again; a request that is not found is ignored.
     */
    private val didUpdateListener: (HolidayRequest) -> Unit = {
        requests.indexOfOrNull(it)?.let { i ->
            requests[i] = it
            updateRequests()
        }
    }

    override fun onResume() {
        super.onResume()

        NomAnalytics.setScreenName(this, "AdminHolidayFragment")

        navigationHolidayId?.let { holidayId ->
            // load in the data for the holiday, and navigate straight to it
            Network.holiday.getRequest(holidayId) { (request) ->
                request?.let { listener(it) }
            }
            // Cleared as soon as the fetch starts, not in its callback, so a later resume does not
            // fetch and open the same request again.
            navigationHolidayId = null
        }
    }

    override val barConfig: CustomBarConfig
        get() {
            val title = resources.getString(R.string.title_holiday_admin)
            // The back arrow shows only when the activity reports that there is a fragment to
            // unwind to.
            val backIconResId = if (baseActivity?.canUnwindFragment() == true) R.drawable.ic_arrow_left else null

            val leftClickListener = View.OnClickListener {
                baseActivity?.unwindFragment()
            }

            // The add icon shows if configuration allows booking or the session is an admin, while
            // the right listener is passed either way.
            val addIconResId = if (Config.standard.holiday.permissions.book || SessionData.isAdmin()) R.drawable.ic_circle_plus else null

            val rightClickListener = addButtonListener

            return CustomBarConfig(
                title = title,
                leftIcon = backIconResId,
                rightIcon = addIconResId,
                leftListener = leftClickListener,
                rightListener = rightClickListener)
        }

    /**
     * Opens a single-select picker that lists only users whose myApprovee is true; choosing one
     * opens HolidayFragment for that user.
     */
    private val addButtonListener = View.OnClickListener {
        val peopleFragment = PeopleFragment.newInstance()
        peopleFragment.contactButtonsEnabled = false
        peopleFragment.isMultipleSelectionEnabled = false
        peopleFragment.title = "Select Colleague"
        peopleFragment.isPreregEnabled = false
        peopleFragment.forceRefresh = true

        peopleFragment.userClickListener = {
            val holidayFragment = HolidayFragment.newInstance()
            holidayFragment.user = it
            baseActivity?.presentFragment(holidayFragment)
        }

        peopleFragment.userFilter = {
            it.myApprovee
        }

        baseActivity?.presentFragment(peopleFragment)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_admin_holiday, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The layout manager is cleared and then replaced with a fresh LinearLayoutManager each
        // time the view is created.
        requireView().recyclerView.layoutManager = null
        requireView().recyclerView.layoutManager = LinearLayoutManager(context)
        // The spinner serves as the empty view until the first getAll callback, which swaps in
        // layoutEmpty so an empty result shows the message instead.
        requireView().recyclerView.emptyView = requireView().progressSpinner
        requireView().recyclerView.adapter = adapter
        requireView().imageViewEmpty.setImageResource(R.drawable.ic_event)

        requireView().swipeRefreshLayout.setOnRefreshListener {
            refreshData()
        }
        requireView().swipeRefreshLayout.setColorSchemeColors(view.context.getThemeColor(R.attr.primaryDark))

        requireView().recyclerView.addItemDecoration(SimpleDivider(requireView().recyclerView.context))

        // The Cancellations tab appears only when configuration says cancellations need approval.
        val sortOptions = if (Config.standard.holiday.requiresCancelApproval) {
            listOf(
                filterAll,
                filterPending,
                filterCancelled,
                filterApproved,
                filterRejected
            )
        } else {
            listOf(
                filterAll,
                filterPending,
                filterApproved,
                filterRejected
            )
        }

        requireView().filterView.apply {
            filters.clear()
            this.filters.addAll(sortOptions)
            this.listener = filtersChangedListener
            // Pending is selected first, which matches the default value of currentFilter.
            updateSelection(filterPending)
        }

        refreshData()
    }

    fun refreshData() {

        // The callback stops the refresh indicators even when result is null, and in that case the
        // previous requests stay on screen.
        Network.holiday.getAll { (result) ->
            view?.swipeRefreshLayout?.isRefreshing = false
            view?.progressSpinner?.visibility = View.GONE
            view?.recyclerView?.emptyView = view?.layoutEmpty

            result?.let {
                requests.clear()
                requests.addAll(result)
                updateRequests()
            }
        }

        // Runs separately from getAll; a null answer keeps the reasons already held.
        Network.holiday.getDeclineReasons { (reasons) ->
            reasons?.let {
                declineReasons = it
            }
        }
    }

    private fun updateRequests() {
        // The processor is rebuilt from the full list each time, so every filter's sections match
        // the latest requests.
        processor = AdminHolidayProcessor(requests)
        updateFilter()
    }

    private var currentFilter = FilterType.PENDING

    private fun updateFilter() {

        processedRequests.clear()
        sectionHeaders.clear()

        // Holds the section lists and header names for the current filter; both are null while
        // processor is null.
        val lists = when (currentFilter) {
            FilterType.ALL -> {
                processor?.allSections to processor?.allNames
            }
            FilterType.PENDING -> {
                processor?.pendingSections to processor?.pendingNames
            }
            FilterType.APPROVED -> {
                processor?.approvedSections to processor?.approvedNames
            }
            FilterType.REJECTED -> {
                processor?.rejectedSections to processor?.rejectedNames
            }
            FilterType.CANCELLED -> {
                processor?.cancelSections to processor?.cancelNames
            }
        }

        // On a null part this returns here, skipping the adapter notification and the
        // empty-message update.
        processedRequests.addAll(lists.first ?: return)
        sectionHeaders.addAll(lists.second ?: return)

        adapter.notifyDataSetChanged()
        // Changes the empty-state text to fit the filter, for example "Pending" plus the holiday
        // string for PENDING.
        view?.textViewEmpty?.text = backgroundMessage(currentFilter)
    }

    private fun backgroundMessage(filterType: FilterType): String {

        // Takes the noun from a string resource, so the messages follow that resource's wording.
        val dataName = resources.getString(R.string.holiday)

        return when(filterType) {
            FilterType.ALL -> {
                "$dataName requests will appear here"
            }
            FilterType.PENDING -> {
                "Pending $dataName requests will appear here"
            }
            FilterType.APPROVED -> {
                "Approved $dataName requests will appear here"
            }
            FilterType.REJECTED -> {
                "Rejected $dataName requests will appear here"
            }
            FilterType.CANCELLED -> {
                "Cancellation requests will appear here"
            }
        }
    }

    /**
     * Changing the filter only re-slices the requests already held and makes no network call.
     */
    private val filtersChangedListener: (Filter) -> Unit = {
        currentFilter = when (it) {
            filterApproved -> {
                FilterType.APPROVED
            }
            filterRejected -> {
                FilterType.REJECTED
            }
            filterPending -> {
                FilterType.PENDING
            }
            filterCancelled -> {
                FilterType.CANCELLED
            }
            else -> {
                FilterType.ALL
            }
        }

        updateFilter()
    }

    /**
     * The statuses the list can be sliced by; each has a matching processor section and empty
     * message.
     */
    private enum class FilterType {

        ALL,
        PENDING,
        APPROVED,
        REJECTED,
        CANCELLED
    }

    companion object {

        /**
         * Returns a new fragment with no arguments; callers set navigationHolidayId on it
         * afterwards if needed.
         */
        fun newInstance(): AdminHolidayFragment {
            return AdminHolidayFragment()
        }
    }

}
