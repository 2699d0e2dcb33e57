/*
 * Shows holiday requests from the network as a list split into month sections, with a status
 * filter and a month header that has back and forward arrows. refresh loads `requests`, and
 * updateRequests builds a HolidayPlannerProcessor from them. updateFilter then asks the processor
 * for the row sections and the month list, and refills the lists the adapter holds. display sets
 * the current month, the header text and the arrow state, and can scroll to that month's section.
 * The scroll listener calls display without scrolling, so the header follows the rows on screen.
 * Edits made in the detail screen come back through didUpdateListener, which runs the same
 * pipeline again.
 */
package uk.valledor.nomify.fragments.holiday

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlin.properties.Delegates

import me.zhanghai.android.materialprogressbar.MaterialProgressBar

import org.joda.time.LocalDate

import uk.valledor.nomify.R
import uk.valledor.nomify.adapters.HolidayPlannerAdapter
import uk.valledor.nomify.extensions.indexOfOrNull
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.fragments.admin.AdminHolidayDetailFragment
import uk.valledor.nomify.models.holiday.HolidayPlannerMonth
import uk.valledor.nomify.models.holiday.HolidayPlannerRow
import uk.valledor.nomify.models.holiday.HolidayRequest
import uk.valledor.nomify.models.holiday.HolidayStatus
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.models.internal.Filter
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.processors.HolidayPlannerProcessor
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.SectionedAdapter
import uk.valledor.nomify.views.FilterView
import uk.valledor.nomify.views.RecyclerViewWithEmpty

class HolidayPlannerFragment: BaseFragment() {

    /**
     * A null value means no status filter, which is how the "All" filter is stored.
     */
    private var currentFilter: HolidayStatus? = null
    private val filterAll = Filter("All")
    private val filterPending = Filter("Pending")
    private val filterApproved = Filter("Approved")
    private var processor: HolidayPlannerProcessor? = null
    private val requests: MutableList<HolidayRequest> = mutableListOf()
    /**
     * The adapter gets this list in onCreate, so it must be changed in place and never reassigned.
     * Each inner list is one section of rows.
     */
    private val processedRequests: MutableList<List<HolidayPlannerRow>> = mutableListOf()
    private val months: MutableList<HolidayPlannerMonth> = mutableListOf()
    private var currentMonth: HolidayPlannerMonth? = null
    /**
     * Dims the arrow to 0.3 alpha when disabled. The observer calls requireView, so this may only
     * be set while the view exists, which display checks first. The initial true value does not
     * fire the observer.
     */
    private var monthForwardEnabled: Boolean by Delegates.observable(true) { _, _, new ->
        requireView().findViewById<ImageView>(R.id.imageViewRight).alpha = if (new) 1F else 0.3F
    }
    private var monthBackEnabled: Boolean by Delegates.observable(true) { _, _, new ->
        requireView().findViewById<ImageView>(R.id.imageViewLeft).alpha = if (new) 1F else 0.3F
    }
    /**
     * The request is matched with indexOfOrNull. If the edited request is not found in the current
     * list, the update is dropped and nothing is rebuilt.
     */
    private val didUpdateListener: (HolidayRequest) -> Unit = {
        val index = requests.indexOfOrNull(it)
        if (index != null) {
            requests[index] = it
            updateRequests()
        }
    }
    /**
     * Rows whose request is null do nothing when tapped. Otherwise the detail screen is given
     * didUpdateListener so that its changes flow back into this list.
     */
    private val selectionListener: (View, HolidayPlannerRow) -> Unit = { _, row ->
        row.request?.let {
            val fragment = AdminHolidayDetailFragment.newInstance(it)
            fragment.didUpdateListener = didUpdateListener
            baseActivity?.presentFragment(fragment)
        }
    }
    /**
     * The selected filter is compared with the three held instances. Any filter other than pending
     * or approved, including filterAll, clears the status.
     */
    private val filterListener: (Filter) -> Unit = {
        currentFilter = when (it) {
            filterApproved -> HolidayStatus.APPROVED
            filterPending -> HolidayStatus.PENDING
            else -> null
        }
        updateFilter()
    }
    private val monthForwardTapped = View.OnClickListener {

        if (!monthForwardEnabled) { return@OnClickListener }

        // Months are matched by name, not by identity, because updateFilter replaces the month
        // objects. If currentMonth is null or not found, the index is -1 and the tap does nothing.
        val currentMonthIndex = this.months.indexOfFirst {
            it.name == currentMonth?.name
        }

        // With 12 months and the current one at index 11, there is no next month and the tap is
        // ignored.
        if (currentMonthIndex != -1 && currentMonthIndex < this.months.size - 1) {
            this.display(this.months[currentMonthIndex + 1], true)
        }
    }
    private val monthBackTapped = View.OnClickListener {

        if (!monthBackEnabled) { return@OnClickListener }

        val currentMonthIndex = this.months.indexOfFirst {
            it.name == currentMonth?.name
        }

        // Index 0 has no earlier month, so only index 1 and above step back.
        if (currentMonthIndex != -1 && currentMonthIndex >= 1) {
            this.display(this.months[currentMonthIndex - 1], true)
        }
    }

    private lateinit var adapter: HolidayPlannerAdapter

    override val barConfig: CustomBarConfig get() {

        return CustomBarConfig(
            false,
            resources.getString(R.string.title_holiday_planner),
            null,
            null,
            if (baseActivity?.canUnwindFragment() == true) {
                R.drawable.ic_arrow_left
            } else {
                null
            },
            backListener = View.OnClickListener {
                baseActivity?.unwindFragment()
            })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The adapter and the first network load start before any view exists. That is why the
        // refresh callback looks up views through the nullable view.
        adapter = HolidayPlannerAdapter(processedRequests, selectionListener)
        this.refresh()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_holiday_planner, container, false)
    }

    override fun onResume() {
        super.onResume()
        NomAnalytics.setScreenName(this, "HolidayPlannerFragment")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerViewWithEmpty>(R.id.recyclerView).layoutManager = null
        val layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerViewWithEmpty>(R.id.recyclerView).layoutManager = layoutManager
        // The spinner serves as the empty view until the first response arrives. refresh then
        // swaps in layoutEmpty.
        requireView().findViewById<RecyclerViewWithEmpty>(R.id.recyclerView).emptyView = requireView().findViewById(R.id.progressSpinner)
        requireView().findViewById<RecyclerViewWithEmpty>(R.id.recyclerView).adapter = adapter
        requireView().findViewById<RecyclerViewWithEmpty>(R.id.recyclerView).addOnScrollListener(scrollListener)
        requireView().findViewById<ImageView>(R.id.imageViewEmpty).setImageResource(R.drawable.ic_event)
        requireView().findViewById<TextView>(R.id.textViewEmpty).text = resources.getString(R.string.empty_background_planner)

        requireView().findViewById<FilterView>(R.id.filterView).filters.clear()
        requireView().findViewById<FilterView>(R.id.filterView).filters.addAll(listOf(
            filterAll, filterPending, filterApproved
        ))
        requireView().findViewById<FilterView>(R.id.filterView).listener = filterListener
        requireView().findViewById<FilterView>(R.id.filterView).updateSelection(filterAll)

        requireView().findViewById<View>(R.id.viewLeftTap).setOnClickListener(monthBackTapped)
        requireView().findViewById<View>(R.id.viewRightTap).setOnClickListener(monthForwardTapped)
    }

    fun refresh() {
        // The spinner is hidden and the empty view swapped whether or not a result came back. A
        // null result leaves the data untouched.
        Network.holiday.getPlanner {
            view?.findViewById<MaterialProgressBar>(R.id.progressSpinner)?.visibility = View.GONE
            view?.findViewById<RecyclerViewWithEmpty>(R.id.recyclerView)?.emptyView = view?.findViewById(R.id.layoutEmpty)
            val previousCount = this.requests.count()
            it.result?.let {

                this.requests.clear()
                this.requests.addAll(it)
                this.updateRequests()

                // The list jumps to the current month only when nothing was loaded before. Later
                // refreshes keep whatever month the user is on.
                if (previousCount == 0) {
                    this.scrollToNow()
                }
            }
        }
    }

    private fun updateRequests() {
        this.updateRequestData()
        this.updateFilter()
    }

    private fun updateRequestData() {
        // The processor is rebuilt from the whole request list every time and never patched.
        processor = HolidayPlannerProcessor(this.requests)
    }

    private fun updateFilter() {
        // If no processor exists yet, or it returns null, the lists and header stay as they are.
        processor?.get(currentFilter)?.let {
            // The month is captured before the lists are cleared, so that the same month is shown
            // again under the new data. display finds it again by name and sectionIndex by its
            // date.
            val selectedMonth = currentMonth
            processedRequests.clear()
            processedRequests.addAll(it.first)
            months.clear()
            months.addAll(it.second)
            adapter.notifyDataSetChanged()

            if (selectedMonth != null) {
                this.display(selectedMonth, true)
            } else {
                this.scrollToNow()
            }
        }
    }

    private fun scrollToNow() {
        val now = LocalDate.now()
        // If no month matches today's month and year, nothing is displayed and the header keeps
        // its old text.
        months.firstOrNull {
            it.date.monthOfYear == now.monthOfYear && it.date.year == now.year
        }?.let {
            this.display(it, true)
        }
    }

    private val scrollListener = object: RecyclerView.OnScrollListener() {

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            // With no LinearLayoutManager there is no first visible position, so the listener
            // stops here.
            val positionFrom = (recyclerView.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition()
                ?: return

            // The first visible position may not map to a valid sectioned path.
            val path = try {
                adapter.path(positionFrom)
            } catch (e: IndexOutOfBoundsException) {
                Log.w("@HolidayPlannerFragment", "Invalid index in sectioned path", e)
                return
            }

            // A negative item index does not address a row within a section, so it is skipped.
            if (path.item < 0) {
                return
            }

            val row = processedRequests[path.section][path.item]

            // Nothing to change while the row still belongs to the displayed month.
            if (this@HolidayPlannerFragment.currentMonth?.contains(row.day) ?: false) {
                return
            }

            // Scroll is false, so only the header and the arrows change. Scrolling here would
            // fight the user's own scroll.
            months.filter {
                it.date.monthOfYear == row.day.day.monthOfYear && it.date.year == row.day.day.year
            }.firstOrNull()?.let {
                this@HolidayPlannerFragment.display(it, false)
            }
        }
    }

    private fun display(month: HolidayPlannerMonth, scroll: Boolean) {

        // Skip when the fragment's view is not available.
        if (this.view == null) {
            // display runs from network callbacks that may arrive after the view is destroyed. The
            // arrow observers also need the view.
            return
        }

        currentMonth = month
        requireView().findViewById<TextView>(R.id.textViewMonth).text = month.name

        val monthIndex = months.indexOfFirst { it.name == month.name }

        // If the month is not in the list, the arrows keep their previous state.
        if (monthIndex != -1) {
            monthBackEnabled = monthIndex > 0
            monthForwardEnabled = monthIndex < (months.size - 1)
        }

        if (scroll) {
            this.sectionIndex(month)?.let {
                // Path(section, 0) is the section's first item. An offset of 0 puts it at the top
                // of the list.
                adapter.position(SectionedAdapter.Path(it, 0)).let {
                    (requireView().findViewById<RecyclerViewWithEmpty>(R.id.recyclerView)
                        .layoutManager as? LinearLayoutManager)
                        ?.scrollToPositionWithOffset(it, 0)
                }
            }
        }
    }

    private fun sectionIndex(month: HolidayPlannerMonth): Int? {
        // A section is matched by the month and year of its first row. Empty sections never match,
        // and a month with no section returns null, so no scroll happens.
        return processedRequests.indexOfFirst {
            val date = it.firstOrNull()?.day?.day
            date?.monthOfYear == month.date.monthOfYear && date?.year == month.date.year
        }.let { index ->
            if (index != -1) index else null
        }
    }

    companion object {

        fun newInstance(): HolidayPlannerFragment {
            return HolidayPlannerFragment()
        }
    }
}
