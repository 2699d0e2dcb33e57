/*
 * Binds one day of the holiday planner to a list row, showing the day number and weekday, the
 * requesting user's avatar, name and department, and a status icon tinted by theme colour. `bind`
 * works in a fixed order: avatar, date labels, weekend styling, status icon, then the name text.
 * Every branch sets visibility, background and alpha in both directions, so a recycled holder
 * never keeps state from the row it showed before. `setDateVisibility` and `setDateAlpha` are
 * public so callers can hide or dim the date column on their own.
 */
package uk.valledor.nomify.holders

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.AttrRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView

import com.makeramen.roundedimageview.RoundedImageView

import java.util.Locale

import org.joda.time.DateTimeConstants
import org.joda.time.format.DateTimeFormat

import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.models.holiday.HolidayPlannerRow
import uk.valledor.nomify.models.holiday.HolidayStatus
import uk.valledor.nomify.utilities.PicassoHelper

class HolidayPlannerHolder(val view: View) : RecyclerView.ViewHolder(view) {
    val textViewDate: TextView = view.findViewById(R.id.textViewDate)
    val textViewMonth: TextView = view.findViewById(R.id.textViewMonth)
    val imageViewUser: RoundedImageView = view.findViewById(R.id.imageViewUser)
    val textViewName: TextView = view.findViewById(R.id.textViewName)
    val textViewDepartment: TextView = view.findViewById(R.id.textViewDepartment)
    val imageViewIcon: ImageView = view.findViewById(R.id.imageViewIcon)

    val viewDateBorder: AppCompatImageView = view.findViewById(R.id.viewDateBorder)
    val viewTopDivider: View = view.findViewById(R.id.viewTopDivider)

    fun bind(row: HolidayPlannerRow) {

        val request = row.request
        val user = request?.user

        if (user != null) {
            imageViewUser.visibility = View.VISIBLE
            PicassoHelper.load(user.avatar, imageViewUser)
        }
        else {
            // The avatar is hidden rather than left alone, or a recycled row would keep the
            // previous user's picture.
            imageViewUser.visibility = View.GONE
        }

        // dates
        val day = row.day.day
        textViewDate.text = "${day.dayOfMonth}"
        // The "EEE" pattern gives the abbreviated weekday name, for example "Mon", which is
        // upper-cased to "MON" in the default locale.
        textViewMonth.text = day.toString(DateTimeFormat.forPattern("EEE")).uppercase(Locale.getDefault())

        // weekend colours
        if (day.dayOfWeek == DateTimeConstants.SATURDAY
            || day.dayOfWeek == DateTimeConstants.SUNDAY) {

            val backgroundColor = getThemeColor(view.context, R.attr.backgroundMedium)
            // An alpha of 100 out of 255 makes the weekend background about 39% opaque.
            view.setBackgroundColor(ColorUtils.setAlphaComponent(backgroundColor, 100))

            setDateAlpha(0.5f)
        } else {
            // Weekdays restore the ripple background and full date alpha, undoing any weekend
            // styling left from an earlier bind.
            view.setBackgroundResource(R.drawable.ripple_effect)
            setDateAlpha(1f)
        }

        // holiday colours
        when(row.request?.response?.status) {
            HolidayStatus.APPROVED -> {
                setTint(R.attr.success) }
            HolidayStatus.REJECTED -> {
                setTint(R.attr.error) }
            HolidayStatus.PENDING -> {
                setTint(R.attr.warning) }
            else -> {
                // Rows with no request, no response or an unmatched status hide the icon, because
                // `setTint` is the only place that shows it again.
                imageViewIcon.visibility = View.GONE }
        }

        // holiday text
        textViewName.text = row.request?.user?.name
        textViewDepartment.text = row.request?.user?.department?.name
    }

    /**
     * Tints the icon with the colour resolved from a theme attribute and makes it visible, pairing
     * with the hiding branch in `bind`.
     */
    private fun setTint(@AttrRes attr: Int) {
        imageViewIcon.setColorFilter(getThemeColor(view.context, attr))
        imageViewIcon.visibility = View.VISIBLE
    }

    /**
     * This also toggles the top divider, which `setDateAlpha` leaves untouched.
     */
    fun setDateVisibility(visibility: Int) {
        viewDateBorder.visibility = visibility
        textViewMonth.visibility = visibility
        textViewDate.visibility = visibility
        viewTopDivider.visibility = visibility
    }

    fun setDateAlpha(alpha: Float) {
        viewDateBorder.alpha = alpha
        textViewMonth.alpha = alpha
        textViewDate.alpha = alpha
    }
}
