/*
 * Groups holiday requests into sections, one inner list per section, with an optional text header
 * above each. Headers and sections are paired by index. SectionedAdapter supplies a Path, naming
 * the section and the item within it, when rows are bound.
 */
package uk.valledor.nomify.adapters

import android.view.ViewGroup
import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.inflate
import uk.valledor.nomify.holders.AdminHolidayHeaderViewHolder
import uk.valledor.nomify.holders.AdminHolidayViewHolder
import uk.valledor.nomify.models.holiday.HolidayRequest
import uk.valledor.nomify.utilities.SectionedAdapter

class AdminHolidayAdapter(val items: List<List<HolidayRequest>>, val sectionHeaders: List<String>, private val listener: (HolidayRequest) -> Unit) : SectionedAdapter<AdminHolidayViewHolder, AdminHolidayHeaderViewHolder>() {
    override fun getSectionCount(): Int {
        return items.count()
    }

    override fun getItemCount(section: Int): Int {
        return items[section].count()
    }

    /**
     * Sections past the end of sectionHeaders get no header, so with 3 sections and 2 headers the
     * third section shows its rows alone.
     */
    override fun hasHeader(section: Int): Boolean {
        return section < sectionHeaders.count()
    }

    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): AdminHolidayViewHolder {
        return AdminHolidayViewHolder(parent.inflate(R.layout.item_admin_holiday, false))
    }

    override fun onCreateSectionViewHolder(parent: ViewGroup): AdminHolidayHeaderViewHolder {
        return AdminHolidayHeaderViewHolder(parent.inflate(R.layout.item_admin_holiday_header, false))
    }

    override fun onBindViewHolder(holder: AdminHolidayViewHolder, path: SectionedAdapter.Path) {
        // The listener goes to the holder's bind call instead of being set as a click listener
        // here.
        holder.bind(items[path.section][path.item], listener)
    }

    override fun onBindSectionViewHolder(holder: AdminHolidayHeaderViewHolder, section: Int) {
        holder.textView.text = sectionHeaders[section]
    }
}
