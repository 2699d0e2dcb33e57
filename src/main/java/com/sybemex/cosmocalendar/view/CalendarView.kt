/*
 * Builds a fixed grid of 42 day cells once in init and afterwards only relabels them. month holds
 * the first day of the month on show, dateAt turns a cell's index into a date counted from the
 * Monday on or before that day, and update repaints every cell from the selection manager's
 * backgrounds and selections. show is the one path that changes month; it repaints and then tells
 * the month listener. Each public mutator hands its data to the manager and then calls update,
 * while taps and long-presses rely on the manager's first callback, which calls update, to
 * repaint.
 */
package com.sybemex.cosmocalendar.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.sybemex.cosmocalendar.model.BlockedDay
import com.sybemex.cosmocalendar.model.Day
import com.sybemex.cosmocalendar.model.MetaDay
import com.sybemex.cosmocalendar.selection.HolidaySelectionManager
import com.sybemex.cosmocalendar.selection.SelectionState
import com.sybemex.cosmocalendar.utils.DayTypeDialogBuilder
import com.sybemex.cosmocalendar.utils.Pixels
import com.sybemex.cosmocalendar.view.customviews.DayTextView
import org.joda.time.LocalDate
import uk.valledor.nomify.R
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.extensions.getThemeColor

/**
 * One month at a time (Monday first, six weeks of DayTextView cells) under a title with previous
 * and next arrows. A tap toggles a day through the selection manager, a long-press offers a full
 * or half day, and request backgrounds tint the left (morning) and right (afternoon) half of a cell.
 */
class CalendarView : LinearLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * All four are null until set and are called with ?., so an event that arrives before its
     * listener is set is dropped.
     */
    private var daySelectedListener: ((Day, SelectionState) -> Unit)? = null
    private var monthChangeListener: ((year: Int, month: Int) -> Unit)? = null
    private var idSelectedListener: ((id: String) -> Unit)? = null
    private var blockedDaySelectedListener: ((Day, BlockedDay) -> Unit)? = null

    /**
     * Filled in row-major order, so index 0 is the top-left Monday and index 41 the last Sunday;
     * dateAt depends on this order.
     */
    private val cells = mutableListOf<DayTextView>()
    private val titleView = TextView(context)
    /** The first day of the month on show. */
    private var month = LocalDate.now().withDayOfMonth(1)

    // The manager's listeners are fixed here, so the ones set later are reached through the fields.
    private val selectionManager = HolidaySelectionManager(
            { day, state -> update(); daySelectedListener?.invoke(day, state) },
            { id -> idSelectedListener?.invoke(id) },
            { day, blockedDay -> blockedDaySelectedListener?.invoke(day, blockedDay) }
    )

    init {
        orientation = VERTICAL
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            // The lambdas read month when clicked, not when built, so each arrow moves one month
            // from the month then on show.
            addView(arrow("‹") { show(month.minusMonths(1)) })
            addView(titleView.apply { gravity = Gravity.CENTER }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(arrow("›") { show(month.plusMonths(1)) })
        })
        addView(LinearLayout(context).apply {
            // Monday-first labels, matching dateAt, which starts each grid on a Monday.
            listOf("M", "T", "W", "T", "F", "S", "S").forEach {
                addView(TextView(context).apply { text = it; gravity = Gravity.CENTER }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            }
        })
        repeat(6) {
            addView(LinearLayout(context).apply {
                repeat(7) {
                    // Read before the cell is added, so it equals this cell's position; the
                    // listeners keep the index and look up the date at click time, so the same
                    // cell stands for a new date after each month change.
                    val index = cells.size
                    val cell = DayTextView(context).apply {
                        gravity = Gravity.CENTER
                        circleColor = context.getThemeColor(R.attr.primary)
                        halfCircleColor = context.getThemeColor(R.attr.backgroundMedium)
                        setOnClickListener { tap(dateAt(index)) }
                        setOnLongClickListener { longPress(it, dateAt(index)) }
                    }
                    cells.add(cell)
                    // The tint is drawn by this frame, since a selected DayTextView clears its own background.
                    addView(FrameLayout(context).apply { addView(cell, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)) }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                }
            })
        }
        // Fills the title and cells for the starting month; it calls update rather than show, so
        // the month listener is not told about this first month.
        update()
    }

    fun setDaySelectedListener(listener: (Day, SelectionState) -> Unit) { daySelectedListener = listener }
    fun setMonthChangeListener(listener: (year: Int, month: Int) -> Unit) { monthChangeListener = listener }
    fun setIdSelectedListener(listener: (id: String) -> Unit) { idSelectedListener = listener }
    fun setBlockedDaySelectedListener(listener: (Day, BlockedDay) -> Unit) { blockedDaySelectedListener = listener }

    /**
     * A change made straight through the manager is not followed by an update from this view
     * unless it fires one of the manager's callbacks.
     */
    fun getSelectionManager(): HolidaySelectionManager = selectionManager

    fun addBlockedDays(days: Collection<BlockedDay>) {
        days.forEach { selectionManager.setBlockedDay(Day(it.day), it) }
        update()
    }

    fun clearBlockedDays() {
        selectionManager.clearBlockedDays()
        update()
    }

    fun addDayBackgrounds(days: Collection<MetaDay>) {
        days.forEach { selectionManager.setDayBackground(Day(it.date), it.state) }
        update()
    }

    fun clearDayBackgrounds() {
        selectionManager.clearBackgrounds()
        update()
    }

    fun removeDayBackgrounds(dates: Collection<LocalDate>) {
        dates.forEach { selectionManager.removeDayBackground(Day(it)) }
        update()
    }

    fun clearSelections() {
        selectionManager.clearSelections()
        update()
    }

    /** Month is 1-based, as LocalDate counts it. */
    fun goTo(year: Int, month: Int) = show(LocalDate(year, month, 1))

    /** The start of the holiday year that holds today. */
    fun goToFirstYear() {
        // With a start month of 4, a today in month 2 gives month 4 of the year before; a today in
        // month 4 or later gives month 4 of the same year.
        val startMonth = Config.standard.holiday.start.month
        val today = LocalDate.now()
        goTo(if (today.monthOfYear >= startMonth) today.year else today.year - 1, startMonth)
    }

    fun goToDate(date: LocalDate) = show(date.withDayOfMonth(1))

    /** Redraws the month on show. Cells outside it stay hidden. */
    fun update() {
        titleView.text = month.toString("MMMM yyyy")
        cells.forEachIndexed { index, cell ->
            val date = dateAt(index)
            val day = Day(date)
            val frame = cell.parent as View
            // INVISIBLE rather than GONE keeps the hidden cells' space, so the seven columns stay
            // aligned in the leading and trailing weeks.
            frame.visibility = if (date.monthOfYear == month.monthOfYear) View.VISIBLE else View.INVISIBLE
            // Cells are reused across months, so a day without a background gets null here,
            // clearing the tint left by the date the cell showed before.
            frame.background = selectionManager.getDayBackground(day)?.let { HalfDrawable(it.colorAM, it.colorPM) }
            cell.text = date.dayOfMonth.toString()
            cell.selectionState = selectionManager.getDaySelection(day)
        }
    }

    private fun show(firstOfMonth: LocalDate) {
        month = firstOfMonth
        update()
        // Runs after every show, a goTo to the month already on show included.
        monthChangeListener?.invoke(month.year, month.monthOfYear)
    }

    /**
     * Joda counts Monday as 1 and Sunday as 7. If the 1st is a Wednesday (3), this steps back two
     * days to the Monday, so index 0 is that Monday and index 2 is the 1st; a 31-day month
     * starting on a Sunday ends at index 36, inside the 42 cells.
     */
    private fun dateAt(index: Int): LocalDate = month.minusDays(month.dayOfWeek - 1).plusDays(index)

    private fun tap(date: LocalDate) {
        val day = Day(date)
        // A tap on a day with an associated id reports that id and also toggles the day; this
        // method never calls update itself.
        selectionManager.getDayBackground(day)?.associatedId?.let { selectionManager.notifyIdSelected(it) }
        selectionManager.toggleDay(day)
    }

    // setDayState skips the manager's checks, so a disabled calendar offers nothing and a blocked
    // day gives its reason instead.
    private fun longPress(cell: View, date: LocalDate): Boolean {
        val day = Day(date)
        // Returning true consumes the long-press, so Android does not also fire the click and
        // toggle the day.
        if (!selectionManager.isEnabled) return true
        selectionManager.getBlockedDay(day)?.let {
            blockedDaySelectedListener?.invoke(day, it)
            return true
        }
        DayTypeDialogBuilder.build(cell) { selectionManager.setDayState(day, it) }
        return true
    }

    private fun arrow(symbol: String, onClick: () -> Unit) = TextView(context).apply {
        text = symbol
        textSize = 24f
        setPadding(Pixels.dp(16), 0, Pixels.dp(16), 0)
        setOnClickListener { onClick() }
    }

    /** The morning colour fills the left half and the afternoon colour the right; null leaves a half clear. */
    private class HalfDrawable(private val colorAM: Int?, private val colorPM: Int?) : Drawable() {
        private val paint = Paint()

        override fun draw(canvas: Canvas) {
            // A float centre, so an odd width splits without a pixel gap between the halves.
            val middle = bounds.exactCenterX()
            colorAM?.let { paint.color = it; canvas.drawRect(bounds.left.toFloat(), bounds.top.toFloat(), middle, bounds.bottom.toFloat(), paint) }
            colorPM?.let { paint.color = it; canvas.drawRect(middle, bounds.top.toFloat(), bounds.right.toFloat(), bounds.bottom.toFloat(), paint) }
        }

        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(colorFilter: ColorFilter?) {}
        /**
         * TRANSLUCENT because either half may be left undrawn.
         */
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
