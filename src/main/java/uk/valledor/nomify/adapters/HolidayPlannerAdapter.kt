/*
 * Renders a holiday planner in which each inner list is one section of rows. A header row appears
 * only where a section starts a new month, showing that month and year. Only the first row of each
 * section shows its date. Tapping a row calls the listener only when the row's request belongs to
 * one of the current user's approvees. Tapping the avatar opens that user's profile.
 */
package uk.valledor.nomify.adapters

import android.view.View
import android.view.ViewGroup
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter
import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.inflate
import uk.valledor.nomify.extensions.showProfile
import uk.valledor.nomify.holders.HolidayPlannerHeaderHolder
import uk.valledor.nomify.holders.HolidayPlannerHolder
import uk.valledor.nomify.models.holiday.HolidayPlannerRow
import uk.valledor.nomify.utilities.SectionedAdapter

class HolidayPlannerAdapter(private val items: List<List<HolidayPlannerRow>>, private val listener: (v: View, r: HolidayPlannerRow) -> Unit)
    : SectionedAdapter<HolidayPlannerHolder, HolidayPlannerHeaderHolder>() {
    override fun getSectionCount(): Int = items.size
    override fun getItemCount(section: Int): Int = items[section].size

    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): HolidayPlannerHolder =
            HolidayPlannerHolder(parent.inflate(R.layout.item_holiday_planner, false))

    override fun onCreateSectionViewHolder(parent: ViewGroup): HolidayPlannerHeaderHolder =
            HolidayPlannerHeaderHolder(parent.inflate(R.layout.item_holiday_planner_header, false))

    override fun onBindViewHolder(holder: HolidayPlannerHolder, path: Path) {
        val row = items[path.section][path.item]
        holder.bind(row)
        // INVISIBLE rather than GONE keeps the date's space, so rows after the first stay aligned
        // with it.
        holder.setDateVisibility(if (path.item == 0) View.VISIBLE else View.INVISIBLE)
        holder.view.setOnClickListener {
            // The == true comparison treats a missing request, a missing user or a null flag as
            // false, so those rows ignore taps.
            if (row.request?.user?.myApprovee == true) { listener(it, row) }
        }
        holder.imageViewUser.setOnClickListener {
            row.request?.user?.let {
                holder.view.context.showProfile(it)
            }
        }
    }

    override fun onBindSectionViewHolder(holder: HolidayPlannerHeaderHolder, section: Int) {
        // An empty section yields no date, so its header is left without text being set.
        val row: HolidayPlannerRow = items[section].firstOrNull() ?: return
        // Produces the full month name followed by the four-digit year.
        val formatter: DateTimeFormatter = DateTimeFormat.forPattern("MMMM yyyy")
        holder.textViewTitle.text = row.day.day.toString(formatter)
    }

    /**
     * Section 0 never gets a header, because it has no previous section to compare against.
     */
    override fun hasHeader(section: Int): Boolean = section > 0 && isStartOfNewMonth(section)

    /**
     * Compares the date of the first row in this section with that of the previous section. If
     * either section is empty, it reports no new month.
     */
    private fun isStartOfNewMonth(section: Int): Boolean {
        // Get the date for the given section and the previous section
        if (section < 1) return false
        val prev: LocalDate? = items[section - 1].firstOrNull()?.day?.day
        val date: LocalDate? = items[section].firstOrNull()?.day?.day

        // If month or year have changed with respect to the current and previous dates, this is the start of a new month
        return if (prev == null || date == null) false else {
            // Checking the year as well catches the same month in different years. A previous
            // section in March and this one in April gives true; two sections in the same month
            // and year give false.
            prev.monthOfYear != date.monthOfYear || prev.year != date.year
        }
    }
}
