/*
 * Runs the leave screen: it hosts a request list and a request form in a bottom sheet as child
 * fragments, and feeds both with data loaded over the network. refresh starts separate loads for
 * leave types, requests, blocked days and stats, and each callback replaces its own list and
 * pushes it to the children. Requests go through a HolidayProcessor, filtered by the FilterView
 * selection, and are also turned into calendar day tints. The delegate callbacks from the children
 * keep the list, the stats labels and the calendar tints in step. The plus button and the
 * bottom-sheet callback together keep the button's rotation matched to the sheet state.
 */
package uk.valledor.nomify.fragments.holiday

import android.Manifest
import android.animation.ObjectAnimator
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.sybemex.cosmocalendar.view.CalendarView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlin.properties.Delegates
import kotlin.reflect.KProperty
import uk.valledor.nomify.App
import uk.valledor.nomify.Flavor
import uk.valledor.nomify.R
import uk.valledor.nomify.activities.MainActivity
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.models.holiday.HolidayBlockedDay
import uk.valledor.nomify.models.holiday.HolidayRequest
import uk.valledor.nomify.models.holiday.HolidayStats
import uk.valledor.nomify.models.holiday.HolidayStatus
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.models.internal.Filter
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.processors.HolidayProcessor
import uk.valledor.nomify.utilities.HolidayUtils
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.Params
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.TutorialHelper
import uk.valledor.nomify.views.FilterView

class HolidayFragment : BaseFragment(), HolidayRequestDelegate {

    /**
     * Setting the user pushes it into both child fragments, which forces their lazy creation. It
     * does not reload any data; refresh reads user?.id when it is called.
     */
    var user: User? by Delegates.observable(null) {  _: KProperty<*>, _: User?, value: User? ->
        this.requestFragment.user = value
        this.requestListFragment.user = value
    }

    //MARK: - Tutorial
    private val tutorial: List<TutorialHelper.Item> by lazy {
        // Lazy, so the views are looked up on first use. That happens in onStart after the view
        // exists, and requireView would throw if it were read earlier.
        listOf(
                TutorialHelper.Item(this.customBar?.buttonRightImage,
                        "Create a Request",
                        "Create a new leave request, or swipe up the calendar to view and request leave.  When requesting a half day, tap and hold a day on the calendar to get more options."),
                TutorialHelper.Item(this.requireView().findViewById(R.id.filterView),
                        "Filter Requests",
                        "Filter your requests by status and easily see the number of days",
                        true)
        )
    }
    /**
     * Puts the activity's tutorial steps before these ones. When the host is not a MainActivity,
     * only these steps are shown.
     */
    private val fullTutorial: List<TutorialHelper.Item> by lazy { (this.activity as? MainActivity)?.tutorial.orEmpty() + this.tutorial }

    //Navigation Bar
    override val barConfig: CustomBarConfig get() {
        // Uses the user's first name in the title when a user is set, and the plain tab title
        // otherwise.
        val holidayName = this.user?.run { resources.getString(R.string.title_holiday_name, firstname) } ?: resources.getString(R.string.tab_holiday)
        return CustomBarConfig(
                title = holidayName,
                leftIcon = R.drawable.ic_edit,
                rightIcon = R.drawable.ic_circle_plus,
                backIcon = if (baseActivity?.canUnwindFragment() == true) R.drawable.ic_arrow_left else null,
                backListener = View.OnClickListener {
                    this.baseActivity?.unwindFragment()
                },
                leftListener = this.selectButtonListener,
                rightListener = this.plusButtonListener
        )
    }

    override fun onResume() {
        super.onResume()
        NomAnalytics.setScreenName(this, "HolidayFragment")
    }

    //MARK: - Inner Fragments
    internal val requestFragment: HolidayRequestFragment by lazy { HolidayRequestFragment.newInstance() }
    internal val requestListFragment: HolidayRequestListFragment by lazy { HolidayRequestListFragment.newInstance() }

    //MARK: - Multiple Selection
    private val selectButtonListener = View.OnClickListener { this.isMultipleSelectionEnabled = !this.isMultipleSelectionEnabled }
    /**
     * Expanded goes to collapsed, and any other state goes to expanded. Without a bottom sheet the
     * button does nothing.
     */
    private val plusButtonListener = View.OnClickListener {
        val sheet = this.bottomSheet ?: return@OnClickListener
        // updatePlusButton only animates when the angle differs, so the state callback firing for
        // the same state does not restart the animation.
        sheet.state = if (sheet.state == BottomSheetBehavior.STATE_EXPANDED) BottomSheetBehavior.STATE_COLLAPSED else BottomSheetBehavior.STATE_EXPANDED
        this.updatePlusButton(sheet.state)
    }
    /**
     * Delegates.observable calls the handler after the new value is stored, so reading the
     * property here already gives the new state.
     */
    var isMultipleSelectionEnabled: Boolean by Delegates.observable(false) { _: KProperty<*>, _: Boolean, value: Boolean ->
        this.customBar?.buttonLeft?.text = if(this.isMultipleSelectionEnabled) "Cancel" else "Select"
        this.requestListFragment.isMultipleSelectionEnabled = value
    }

    //MARK: - Bottom Sheet
    private var bottomSheet: BottomSheetBehavior<View>? = null
    private val bottomSheetListener = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onSlide(view: View, offset: Float) { }
        override fun onStateChanged(view: View, state: Int) {
            updatePlusButton(state)
        }
    }

    //MARK: - Data
    private var processor: HolidayProcessor? = null
    /**
     * These instances are compared against the selected filter in the FilterView listener. display
     * rewrites the names of the pending and approved filters.
     */
    private val filterAll = Filter("All", "all")
    private val filterPending = Filter("Pending", "pending")
    private val filterApproved = Filter("Booked", "booked")
    private val filterRejected = Filter("Rejected", "rejected")
    private val filterPast = Filter("Past", "past")
    private val stats = mutableListOf<HolidayStats>()
    private val requests = mutableListOf<HolidayRequest>()
    private val blockedDays = mutableListOf<HolidayBlockedDay>()
    /**
     * The default matches filterAll: future requests with no status restriction.
     */
    private var currentFilter: HolidayProcessor.FilterType = HolidayProcessor.FilterType.Future(null)

    //MARK: - Fragment Life Cycle
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_holiday, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.childFragmentManager.beginTransaction().apply {
            replace(R.id.requestListFragmentFrame, this@HolidayFragment.requestListFragment)
            replace(R.id.bottomSheetContainer, this@HolidayFragment.requestFragment)
            commit()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //Do initial refresh downloads
        this.refresh()

        val filterView = this.requireView().findViewById<FilterView>(R.id.filterView)
        filterView.filters.clear()
        filterView.filters.addAll(listOf(this.filterAll, this.filterPending, this.filterApproved, this.filterRejected, this.filterPast))
        // Example: tapping "Booked" gives Future(APPROVED), and "Past" gives Past. Anything
        // unmatched falls back to all future requests.
        filterView.listener = {
            this.currentFilter = when(it) {
                this.filterApproved -> HolidayProcessor.FilterType.Future(HolidayStatus.APPROVED)
                this.filterRejected -> HolidayProcessor.FilterType.Future(HolidayStatus.REJECTED)
                this.filterPending  -> HolidayProcessor.FilterType.Future(HolidayStatus.PENDING)
                this.filterPast     -> HolidayProcessor.FilterType.Past
                else -> HolidayProcessor.FilterType.Future(null)
            }
            this.updateFilter()
        }
        filterView.updateSelection(this.filterAll)

        //Bottom Sheet
        val layout = this.requireView().findViewById<ConstraintLayout>(R.id.bottomSheetLayout) ?: return
        bottomSheet = BottomSheetBehavior.from<View>(layout)
        bottomSheet?.also { it.setBottomSheetCallback(this.bottomSheetListener) }

    }

    override fun onStart() {
        super.onStart()

        // Sets the angle directly, with no animation, so the icon matches the sheet when the
        // fragment comes back.
        this.customBar?.buttonRightImage?.rotation = if(this.bottomSheet?.state == BottomSheetBehavior.STATE_EXPANDED) 45f else 0f
        this.customBar?.buttonRightImage?.visibility = if(this.bottomSheet == null) View.GONE else View.VISIBLE

        //Show tutorial
        if (App.flavor == Flavor.STAFFLEAVE && !TutorialHelper.holidayTutorialShown) {
            TutorialHelper.show(this.fullTutorial, this.activity ?: return)
            TutorialHelper.holidayTutorialShown = true
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        //Permission Granted
        if(requestCode == Params.REQUEST_CALENDAR_PERMISSION) {
            // indexOf returns -1 for a permission missing from the result. Both permissions must
            // be present and granted.
            val writeIndex  = permissions.indexOf(Manifest.permission.WRITE_CALENDAR)
            val readIndex   = permissions.indexOf(Manifest.permission.READ_CALENDAR)
            if(writeIndex != -1 && readIndex != -1 && grantResults[writeIndex] == PackageManager.PERMISSION_GRANTED && grantResults[readIndex] == PackageManager.PERMISSION_GRANTED) {
                // On success this turns multiple selection on or off through the same listener as
                // the Select button.
                this.selectButtonListener.onClick(this.view)
            } else {
                Snack.show(this.view, "Calendar permission required to export holidays")
            }
        }
    }

    /**
     * The four loads are independent and their callbacks may arrive in any order. A null result
     * leaves the previous data in place.
     */
    override fun refresh() {
        Network.holiday.getTypes { type ->
            type.result?.toMutableList()?.let {
                //Only remove non-active if there are multiple
                if (it.size > 1) {
                    // Iterates over a copy so that removing from the list being built does not
                    // break the loop. Example: [active, inactive] becomes [active], and a single
                    // inactive type is kept. If there are several types and all are inactive, the
                    // list ends up empty.
                    it.toList().forEach { t ->
                        if (!t.isActive) {
                            Log.i("@HolidayFragment", "Removing: $t from types")
                            it.remove(t)
                        }
                    }
                }
                // Replaces the form's type list in place. typeAdapter can be null, and then the
                // list is only refreshed in memory.
                this@HolidayFragment.requestFragment.types.clear()
                this@HolidayFragment.requestFragment.types.addAll(it)
                this@HolidayFragment.requestFragment.typeAdapter?.notifyDataSetChanged()
            }
        }

        Network.holiday.get(this.user?.id) { req ->
            req.result?.also {
                this.requests.clear()
                this.requests.addAll(it)
                this.updateRequests()
            }
        }

        Network.holiday.getBlockedDays(this.user?.id) { blocked ->
            blocked.result?.also {
                this.blockedDays.clear()
                this.blockedDays.addAll(it)
                // Passes this fragment's own list object, not a copy.
                this.requestFragment.addBlockedDays(this.blockedDays)
            }
        }

        this.refreshStats()
        (this.activity as? MainActivity)?.refreshNotificationCount()
    }

    /**
     * Also called after a request is created, so the pending and booked counts follow the new
     * request.
     */
    override fun refreshStats() {
        Network.holiday.getStats(this.user?.id) { stats ->
            stats.result?.also {
                this.requestFragment.setStats(it)
                this.stats.clear()
                this.stats.addAll(it)
                // Shows the first stats entry. didChange picks the first entry for the current
                // year and the last entry otherwise.
                this.display(this.stats.firstOrNull())
            }
        }
    }

    fun display(stats: HolidayStats?) {
        if (stats != null) {
            // Example: pending 1.5 gives a label of fractionString(1.5) followed by " Pending".
            this.filterPending.name = "${HolidayUtils.fractionString(stats.pending)} Pending"
            this.filterApproved.name = "${HolidayUtils.fractionString(stats.booked)} Booked"
        } else {
            this.filterPending.name = "Pending"
            this.filterApproved.name = "Booked"
        }
        // If the view is gone, only the names change, and they appear the next time the filters
        // are redrawn.
        this.view?.findViewById<FilterView>(R.id.filterView)?.updateFilters()
    }

    private fun updatePlusButton(bottomSheetState: Int) {
        this.customBar?.buttonRightImage?.apply {
            // 45° while the sheet is expanded, 0° in every other state. The turn is animated from
            // the current angle over 100 ms.
            val rotation = if (bottomSheetState == BottomSheetBehavior.STATE_EXPANDED) 45f else 0f
            if (this.rotation != rotation) {
                ObjectAnimator.ofFloat(this, "rotation", rotation).apply {
                    duration = 100
                    start()
                }
            }
        }
    }

    private fun updateRequests() {
        // A new processor is built over the current requests on each load, and the current filter
        // is applied to it again.
        this.processor = HolidayProcessor(this.requests)
        this.updateFilter()
        //Mark the requested days on the calendar
        val context = this.context ?: return
        HolidayUtils.convert(this.requests, context).also {
            // The calendar is only marked once the request fragment has a view, and the tints of
            // the previous load are cleared first.
            if (this.requestFragment.view != null) {
                this.requestFragment.requireView().findViewById<CalendarView>(R.id.calendarView)?.apply { clearDayBackgrounds(); addDayBackgrounds(it) }
            }
        }
    }

    private fun updateFilter() {
        // processor is null before the first load, so the list receives null with the filter.
        val processed = this.processor?.get(this.currentFilter)
        this.requestListFragment.setHolidays(processed, this.currentFilter)
    }

    override fun didCreate(request: HolidayRequest) {
        // Adds the new request to the list directly, refreshes the stats and collapses the sheet.
        this.requestListFragment.addHoliday(request)
        this.refreshStats()
        this.bottomSheet?.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    override fun didDelete(request: HolidayRequest) {
        //Remove the request's days from the calendar, then tint those days again for the other requests on them
        this.requestFragment.removeRequestFromView(request)
        // Example: deleting a Mon–Tue request while another request also covers Tue clears both
        // days, then tints Tue again for the other request only.
        val days = request.days.map { it.day }
        HolidayUtils.convert(this.requests.filter { it != request }, this.context ?: return).filter { it.date in days }.also {
            this.requestFragment.requireView().findViewById<CalendarView>(R.id.calendarView).addDayBackgrounds(it)
        }
    }

    override fun undoDelete(request: HolidayRequest) {
        //Add the request's days back to the calendar
        HolidayUtils.convert(listOf(request), this.context?: return).also {
            this.requestFragment.requireView().findViewById<CalendarView>(R.id.calendarView).addDayBackgrounds(it)
        }
    }

    override fun didSelect(request: HolidayRequest) {
        // A request with no days leaves the calendar where it is.
        val date = request.days.firstOrNull()?.day ?: return
        this.requestFragment.requireView().findViewById<CalendarView>(R.id.calendarView).apply {
            this.goToDate(date)
        }
    }

    override fun didChange(isCurrentYear: Boolean) {
        // The child reports which year is shown, and this picks the matching stats entry for the
        // filter labels.
        this.display(if (isCurrentYear) stats.firstOrNull() else stats.lastOrNull())
    }

    companion object {
        fun newInstance() = HolidayFragment()
    }

}
