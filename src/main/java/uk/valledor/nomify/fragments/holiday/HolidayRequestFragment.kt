/*
 * Lets a user pick holiday days on a calendar, choose a holiday type, add a description and post a
 * holiday request, while showing the days left for one of two holiday years. Calendar callbacks
 * fill selectedDays, and that map drives the submit button's label and enabled state, the
 * remaining-days badge and the dates sent on submit. Stats, blocked days and existing requests are
 * pushed in from outside through setStats, addBlockedDays and setCalendarDayBackgrounds.
 * Selections and blocked days are kept in fields so configureCalendarView can reapply them when
 * the view is created again. isFirstYearStats picks which year's stats and dates are in use, and
 * the parent fragment is told when it flips or when a request is created, if it implements
 * HolidayRequestDelegate.
 */
package uk.valledor.nomify.fragments.holiday

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment

import com.sybemex.cosmocalendar.model.BlockedDay
import com.sybemex.cosmocalendar.model.Day
import com.sybemex.cosmocalendar.selection.SelectionState
import com.sybemex.cosmocalendar.view.CalendarView

import kotlin.properties.Delegates

import me.zhanghai.android.materialprogressbar.MaterialProgressBar

import org.joda.time.LocalDate

import uk.valledor.nomify.R
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.models.holiday.HolidayBlockedDay
import uk.valledor.nomify.models.holiday.HolidayDate
import uk.valledor.nomify.models.holiday.HolidayRequest
import uk.valledor.nomify.models.holiday.HolidayStats
import uk.valledor.nomify.models.holiday.HolidayType
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.utilities.HolidayStatsAlertBuilder
import uk.valledor.nomify.utilities.HolidayUtils
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.errorMessage

class HolidayRequestFragment : Fragment() {

    companion object {
        fun newInstance(): HolidayRequestFragment {
            return HolidayRequestFragment()
        }
    }

    var user: User? = null
    val types: MutableList<HolidayType> = mutableListOf()
    val stats: MutableList<HolidayStats> = mutableListOf()
    /**
     * The delegate is notified only when the value actually flips, so assigning the current value
     * again is silent.
     */
    var isFirstYearStats: Boolean by Delegates.observable(initialValue = true) { p, old, new ->
        if (old != new) delegate?.didChange(new)
    }

    /**
     * Holds only days whose state is not NONE, because the listener removes an entry when its
     * state becomes NONE; it lives on the fragment, so it outlives the view.
     */
    private val selectedDays = mutableMapOf<Day, SelectionState>()
    private val blockedDays = mutableSetOf<BlockedDay>()

    /**
     * Every state change ends in updateSubmitButton, which recomputes the day count and the
     * adjusted remaining allowance from this map; analytics are logged for selections only, not
     * for clearing.
     */
    private val daySelectedListener = fun(day: Day, state: SelectionState) {
        if (state == SelectionState.NONE)
            selectedDays.remove(day)
        else {
            selectedDays[day] = state
            NomAnalytics.logHolidayDaySelected(context, state)
        }

        updateSubmitButton()
    }

    private val blockedDaySelectionListener = fun(_: Day, blockedDay: BlockedDay) {
        Snack.show(view, blockedDay.description)
    }

    /**
     * Nothing happens unless validate passes, and validate has already checked that a spinner item
     * exists before the cast below.
     */
    private val submitButtonListener = fun(it: View) {
        if (validate()) {
            requireView().findViewById<MaterialProgressBar>(R.id.progressBar).visibility = View.VISIBLE

            val description = requireView().findViewById<EditText>(R.id.editTextDescription).text.toString()
            val days = getHolidayDates()
            val type = requireView().findViewById<Spinner>(R.id.spinnerType).selectedItem as HolidayType
            val holidayRequest = HolidayRequest("", description, null, days.toMutableList(), type, null, null)

            // The callback can run after the view is gone, so the progress bar is reached through
            // view?. and the delegate is told about the new request before the view check.
            Network.holiday.post(user?.id, holidayRequest) { (request, error) ->
                view?.findViewById<MaterialProgressBar>(R.id.progressBar)?.visibility = View.GONE

                if (request != null) {
                    delegate?.didCreate(request)
                    selectedDays.clear()
                    // If the view or the context is gone, return@post ends the callback here.
                    // Redrawing the button, clearing the calendar, resetting the description,
                    // analytics and the snackbar are then skipped, although selectedDays is
                    // already cleared.
                    view ?: return@post
                    updateSubmitButton()
                    // A missing context also returns from the callback, skipping the remaining
                    // steps.
                    requireView().findViewById<CalendarView>(R.id.calendarView).addDayBackgrounds(
                            HolidayUtils.convert(listOf(request), context ?: return@post)
                    )
                    requireView().findViewById<CalendarView>(R.id.calendarView).clearSelections()
                    requireView().findViewById<EditText>(R.id.editTextDescription).setText(null)
                    NomAnalytics.logHoliday(context, request)

                    // The snackbar anchors on the clicked submit button passed into this listener.
                    Snack.show(it, "Thanks! Your holiday request submitted.  Please wait for approval.")
                } else Snack.show(view, error ?: errorMessage("create", "holiday request"))
            }
        }
    }

    private val calendarRequestSelectionListener = fun(id: String) {
        Log.i("@HolidayFragment", "Request $id selected")
    }

    // The first holiday year runs from the configured start month of the first stats year
    private val calendarChangeListener = fun(year: Int, month: Int) {
        Log.i("@HolidayFragment", "onMonthChange year $year, month $month")

        val oldIsFirstYearStats = isFirstYearStats
        val firstYear = stats.firstOrNull()?.year
        val startMonth = Config.standard.holiday.start.month

        // With startMonth 4 and a first stats year of 2023: year 2023, month 5 gives true; year
        // 2024, month 2 gives true; year 2024, month 4 gives false. With no stats the first year
        // is assumed.
        isFirstYearStats = when (firstYear) {
            null -> true
            else -> (year == firstYear && month >= startMonth) || (year - 1 == firstYear && month < startMonth)
        }

        // The setter above has already notified the delegate; this only redraws, and only when the
        // value changed.
        if (oldIsFirstYearStats != isFirstYearStats) displayStats(isFirstYearStats)
    }

    private val statsClickListener = fun(view: View) {
        // The first year uses the first stats entry and the other year the last one, so with a
        // single entry both show the same stats.
        val stats = if (isFirstYearStats) stats.firstOrNull() else stats.lastOrNull()
        stats ?: return
        HolidayStatsAlertBuilder.show(view.context, stats, user)
    }

    /**
     * Looked up on every access, so it is null while the parent is absent or does not implement
     * the interface.
     */
    val delegate: HolidayRequestDelegate?
        get() = parentFragment as? HolidayRequestDelegate

    var typeAdapter: ArrayAdapter<HolidayType>? = null
    /**
     * First stats' remaining minus HolidayUtils.count of the selected dates falling in the first
     * holiday year; null when there are no stats or no remaining value.
     */
    private val adjustedRemainingCurrent: Float?
        get() {
            stats.firstOrNull()?.remaining?.let {
                val selected = getHolidayDates()
                val filter = selected.filter(true)
                return it - HolidayUtils.count(filter)
            }
            return null
        }
    /**
     * Uses the last stats entry and every selected date not in the first holiday year, which
     * includes dates before that year as well as after it.
     */
    private val adjustedRemainingNext: Float?
        get() {
            stats.lastOrNull()?.remaining?.let {
                val selected = getHolidayDates()
                val filter = selected.filter(false)
                return it - HolidayUtils.count(filter)
            }
            return null
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_holiday_request, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        configureCalendarView()
        requireView().findViewById<AppCompatButton>(R.id.buttonSubmit).setOnClickListener(submitButtonListener)
        requireView().findViewById<TextView>(R.id.textViewRemaining).setOnClickListener(statsClickListener)

        // The adapter wraps the types list, so entries added to types are what the spinner offers.
        typeAdapter = ArrayAdapter(view.context, android.R.layout.simple_spinner_item, types)
        typeAdapter?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinnerType).adapter = typeAdapter
        updateSubmitButton()

        // The left button means the first holiday year; setting the flag may notify the delegate,
        // then the calendar scrolls and the stats colours and badge are redrawn.
        fun buttonsClicked(view: View) {
            isFirstYearStats = view == requireView().findViewById<Button>(R.id.buttonLeft)
            scrollToYear(isFirstYearStats)
            displayStats(isFirstYearStats)
        }

        arrayOf(
                requireView().findViewById<Button>(R.id.buttonLeft),
                requireView().findViewById(R.id.buttonRight)
        ).forEach { it.setOnClickListener(::buttonsClicked) }

        displayStats(isFirstYearStats)
    }

    private fun configureCalendarView() {
        requireView().findViewById<CalendarView>(R.id.calendarView).setDaySelectedListener(daySelectedListener)
        requireView().findViewById<CalendarView>(R.id.calendarView).setMonthChangeListener(calendarChangeListener)
        requireView().findViewById<CalendarView>(R.id.calendarView).setIdSelectedListener(calendarRequestSelectionListener)
        requireView().findViewById<CalendarView>(R.id.calendarView).setBlockedDaySelectedListener(blockedDaySelectionListener)

        // Day selection is possible only when the configuration grants create permission.
        requireView().findViewById<CalendarView>(R.id.calendarView).getSelectionManager().isEnabled = Config.standard.holiday.permissions.create
        // Restores selections made before the view was recreated.
        selectedDays.forEach {
            requireView().findViewById<CalendarView>(R.id.calendarView).getSelectionManager().setDayState(it.key, it.value)
        }

        // Blocked days are replaced with the stored set rather than appended.
        requireView().findViewById<CalendarView>(R.id.calendarView).clearBlockedDays()
        requireView().findViewById<CalendarView>(R.id.calendarView).addBlockedDays(blockedDays)

        requireView().findViewById<CalendarView>(R.id.calendarView).update()

    }

    private fun updateSubmitButton() {
        // FULL counts 1 and MORNING or AFTERNOON 0.5, so two full days and one morning give 2.5
        // and the label "Request " plus HolidayUtils.fractionString(2.5) plus " Days Off"; only
        // exactly 1 gets the singular label.
        val days: Float = selectedDays.values.sumByDouble {
            when (it) {
                SelectionState.FULL -> 1.0
                SelectionState.MORNING -> 0.5
                SelectionState.AFTERNOON -> 0.5
                else -> 0.0

            }
        }.toFloat()
        requireView().findViewById<AppCompatButton>(R.id.buttonSubmit).text = if (days == 1f)
            "Request 1 Day Off"
        else
            "Request ${HolidayUtils.fractionString(days)} Days Off"

        // With nothing selected the button is disabled and dimmed to half opacity.
        requireView().findViewById<AppCompatButton>(R.id.buttonSubmit).isEnabled = days > 0
        requireView().findViewById<AppCompatButton>(R.id.buttonSubmit).alpha = when (requireView().findViewById<AppCompatButton>(R.id.buttonSubmit).isEnabled) {
            true -> 1.0f
            else -> 0.5f
        }
        // Keeps the badge in step with the selection, since each selected day lowers the adjusted
        // remaining.
        displayRemaining(if (isFirstYearStats) adjustedRemainingCurrent else adjustedRemainingNext)
    }

    private fun validate(): Boolean {
        // Messages pile up separated by newlines; after trimming, an empty string means valid,
        // otherwise the text is shown in a snackbar and false is returned.
        var validationError = ""

        if (requireView().findViewById<Spinner>(R.id.spinnerType).selectedItem == null)
            validationError += "Please select a holiday type\n"

        if (!selectedDays.values.contains(SelectionState.FULL) &&
                !selectedDays.values.contains(SelectionState.AFTERNOON) &&
                !selectedDays.values.contains(SelectionState.MORNING))
            validationError += "Please select at least half a day to make a request\n"

        val type = requireView().findViewById<Spinner>(R.id.spinnerType).selectedItem as? HolidayType
        Log.i("@HolidayFragment", "Type selected: $type, IsDeductible: ${type?.isDeductible}")

        // Each year is checked on its own, so when both go negative the same message appears
        // twice; the check applies only to deductible types when overbooking is off.
        adjustedRemainingCurrent?.also { adjustedRemaining ->
            if (!Config.standard.holiday.allowOverbooking && adjustedRemaining < 0 && type?.isDeductible == true)
                validationError += "You haven't got enough holiday days left to make this request\n"
        }

        adjustedRemainingNext?.also { adjustedRemaining ->
            if (!Config.standard.holiday.allowOverbooking && adjustedRemaining < 0 && type?.isDeductible == true)
                validationError += "You haven't got enough holiday days left to make this request\n"
        }

        validationError.trim().let {
            if (it.isNotEmpty()) Snack.show(view, it)
            return it.isEmpty()
        }
    }

    /**
     * Quietly does nothing while no context is attached; otherwise the existing backgrounds are
     * replaced by those built from the given requests.
     */
    fun setCalendarDayBackgrounds(holidays: List<HolidayRequest>) {
        val metaDays = HolidayUtils.convert(holidays, context ?: return)
        requireView().findViewById<CalendarView>(R.id.calendarView)?.clearDayBackgrounds()
        requireView().findViewById<CalendarView>(R.id.calendarView)?.addDayBackgrounds(metaDays)
    }

    /**
     * The converted days are stored for configureCalendarView and pushed to the calendar only when
     * a view exists.
     */
    fun addBlockedDays(days: List<HolidayBlockedDay>) {
        val blocked = HolidayUtils.convert(days)
        blockedDays.clear()
        blockedDays.addAll(blocked)

        view?.findViewById<CalendarView>(R.id.calendarView)?.clearBlockedDays()
        view?.findViewById<CalendarView>(R.id.calendarView)?.addBlockedDays(blocked)
    }

    private fun getHolidayDates(): List<HolidayDate> {
        // mutableMapOf keeps insertion order, so dates come out in the order the days were first
        // selected; each gets an empty id and the date of the day's calendar.
        return selectedDays.map {
            HolidayDate("", LocalDate(it.key.calendar), it.value, null)
        }
    }

    fun removeRequestFromView(request: HolidayRequest) {
        // Removes the backgrounds for exactly the dates listed in the request's days.
        requireView().findViewById<CalendarView>(R.id.calendarView)
                .removeDayBackgrounds(request.days.map { it.day }.toSet())
    }

    /**
     * Replaces the stats wholesale, then relabels the year buttons and redraws the badge for the
     * current year flag.
     */
    fun setStats(stats: List<HolidayStats>) {
        this.stats.clear()
        this.stats.addAll(stats)

        setYearText(stats)
        displayStats(isFirstYearStats)
    }

    private fun setYearText(stats: List<HolidayStats>) {
        // Labels change only when at least two stats entries exist.
        val year1 = stats.getOrNull(0) ?: return
        val year2 = stats.getOrNull(1) ?: return

        if (Config.standard.holiday.start.month == 1) {
            view?.findViewById<Button>(R.id.buttonLeft)?.text = year1.year.toString()
            view?.findViewById<Button>(R.id.buttonRight)?.text = year2.year.toString()
        } else {
            // A January start shows full years such as "2023"; otherwise 2023 becomes 23 and the
            // label reads "23/24".
            val shortYear1 = year1.year - 2000
            val shortYear2 = year2.year - 2000
            view?.findViewById<Button>(R.id.buttonLeft)?.text = "$shortYear1/${shortYear1 + 1}"
            view?.findViewById<Button>(R.id.buttonRight)?.text = "$shortYear2/${shortYear2 + 1}"
        }
    }

    private fun displayStats(isFirstSelected: Boolean) {
        // Returns early while the fragment has no context or view.
        val context = context ?: return
        view ?: return

        // The chosen year's button takes the primary theme colour and the other takes textMedium.
        requireView().findViewById<Button>(R.id.buttonLeft).setTextColor(context.getThemeColor(if (isFirstSelected) R.attr.primary else R.attr.textMedium))
        requireView().findViewById<Button>(R.id.buttonRight).setTextColor(context.getThemeColor(if (isFirstSelected) R.attr.textMedium else R.attr.primary))

        Log.i("@HolidayRequestFrag", "displayStats: isFirst: $isFirstSelected, aRC: $adjustedRemainingCurrent, aRN: $adjustedRemainingNext, stats: $stats")
        displayRemaining(if (isFirstYearStats) adjustedRemainingCurrent else adjustedRemainingNext)
    }

    private fun displayRemaining(remaining: Float?) {
        when (remaining) {
            null -> {
                // INVISIBLE hides the badge but keeps its space in the layout.
                requireView().findViewById<TextView>(R.id.textViewRemaining).visibility = View.INVISIBLE
                requireView().findViewById<View>(R.id.viewRemainingBackground).visibility = View.INVISIBLE
            }
            else -> {
                requireView().findViewById<TextView>(R.id.textViewRemaining).text = "${HolidayUtils.fractionString(remaining)} Days Left"
                requireView().findViewById<TextView>(R.id.textViewRemaining).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.viewRemainingBackground).visibility = View.VISIBLE
            }
        }
    }

    private fun scrollToYear(isFirstYear: Boolean) {
        // The later year is reached by jumping to the last stats year at the configured start
        // month; with no stats nothing scrolls.
        if (isFirstYear)
            requireView().findViewById<CalendarView>(R.id.calendarView).goToFirstYear()
        else
            stats.lastOrNull()?.year?.let {
                requireView().findViewById<CalendarView>(R.id.calendarView).goTo(it, Config.standard.holiday.start.month)
            }
    }

    // Keeps the dates whose holiday year (first or following) matches isCurrentYear
    private fun List<HolidayDate>.filter(isCurrentYear: Boolean): List<HolidayDate> {
        val firstStats = stats.firstOrNull()
        val firstYear = firstStats?.year
        val startMonth = Config.standard.holiday.start.month

        return filter {
            val month = it.day.monthOfYear
            val year = it.day.year
            // Same rule as calendarChangeListener, except that with no stats no date counts as
            // first year, so filter(true) returns nothing and filter(false) returns every date.
            val isFirstYear = if (firstYear != null && year == firstYear && month >= startMonth) true
            else firstYear != null && year - 1 == firstYear && month < startMonth

            isFirstYear == isCurrentYear
        }
    }
}
