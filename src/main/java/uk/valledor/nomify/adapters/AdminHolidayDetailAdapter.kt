/*
 * Builds the detail screen for one holiday request as a single list. It has a header row at
 * position 0, one row for each requested day, and a footer row last that carries the approve and
 * decline listeners. The view type comes from the position, the matching holder is created from
 * that type, and binding picks its action from the holder's class.
 */
package uk.valledor.nomify.adapters

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.inflate
import uk.valledor.nomify.holders.AdminHolidayDetailDayViewHolder
import uk.valledor.nomify.holders.AdminHolidayDetailFooterViewHolder
import uk.valledor.nomify.holders.AdminHolidayDetailHeaderViewHolder
import uk.valledor.nomify.models.holiday.HolidayRequest

class AdminHolidayDetailAdapter(private val request: HolidayRequest, private val approveListener: View.OnClickListener, private val declineListener: View.OnClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        const val VIEW_HEADER = 1
        const val VIEW_DAY = 2
        const val VIEW_FOOTER = 3
    }

    override fun getItemViewType(position: Int): Int {
        when (position) {
            0 -> return VIEW_HEADER
            // This branch matches the last index. With 3 days, itemCount is 5, so position 4 is
            // the footer and positions 1 to 3 are days. With no days, position 0 matches first and
            // gives the header, and position 1 gives the footer.
            itemCount - 1 -> return VIEW_FOOTER
            else -> return VIEW_DAY
        }
    }

    // One row per day plus the header and footer rows
    override fun getItemCount(): Int {
        return request.days.count() + 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            VIEW_HEADER -> return AdminHolidayDetailHeaderViewHolder(parent.inflate(R.layout.item_admin_holiday_detail_header, false))
            VIEW_DAY -> return AdminHolidayDetailDayViewHolder(parent.inflate(R.layout.item_admin_holiday_detail_day, false))
            VIEW_FOOTER -> return AdminHolidayDetailFooterViewHolder(parent.inflate(R.layout.item_admin_holiday_detail_footer, false))
            else -> throw  Exception("Unexpected view type in AdminHolidayDetailAdapter")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is AdminHolidayDetailHeaderViewHolder -> holder.bind(request)
            is AdminHolidayDetailDayViewHolder -> holder.bind(request.days[position - 1])
            is AdminHolidayDetailFooterViewHolder -> holder.bind(request, approveListener, declineListener)
            else -> throw Exception("Unexpected view holder in AdminHolidayDetailAdapter")
        }
    }
}
