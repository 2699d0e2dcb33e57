/*
 * Binds a `HolidayRequest` to a selectable list row, showing its comment, day count, first date, a
 * response or cancellation message, and a status icon. `bind` stores the request so that
 * `getItemDetails` can later give the selection library the request id as the key and the adapter
 * position as the position. The selection flags passed to `bind` control the activated state and
 * the checkbox. Requests that started before today are dimmed. `flash` briefly pulses an overlay
 * to draw attention to the row.
 */
package uk.valledor.nomify.holders

import android.animation.ObjectAnimator
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.AttrRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView

import java.util.Locale

import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat

import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.models.holiday.HolidayRequest
import uk.valledor.nomify.models.holiday.HolidayStatus
import uk.valledor.nomify.utilities.HolidayUtils
import uk.valledor.nomify.views.MessageView

class HolidayViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
    var request: HolidayRequest? = null

    val textViewComment: TextView = view.findViewById(R.id.textViewComment)
    val textViewDays: TextView = view.findViewById(R.id.textViewDays)
    val textViewDate: TextView = view.findViewById(R.id.textViewDate)
    val textViewMonth: TextView = view.findViewById(R.id.textViewMonth)
    val imageViewIcon: ImageView = view.findViewById(R.id.imageViewIcon)
    val flashBackground: View = view.findViewById(R.id.viewFlashBackground)
    val viewDateBorder: AppCompatImageView = view.findViewById(R.id.viewDateBorder)
    val messageView: MessageView = view.findViewById(R.id.messageView)
    val checkBox: CheckBox = view.findViewById(R.id.checkBox)

    fun bind(request: HolidayRequest, isSelected: Boolean, isInSelectionMode: Boolean) {
        this.request = request

        // days
        val totalDays = HolidayUtils.count(request.days)
        val totalString = HolidayUtils.string(totalDays)
        // Builds the plural suffix: a total of 1 gives "Request for 1 day", and any other total,
        // such as 1.5, adds "s".
        val dayString = if (totalDays == 1f) "" else "s"

        // comment
        textViewComment.text = if (request.comment?.trim().isNullOrEmpty()) {
            "Request for $totalString day${dayString}"
        } else {
            request.comment
        }

        // request date label
        val date = request.date
        // Falls back to today when there is no start date, so the year suffix below stays empty in
        // that case.
        val dateValue = date?.start ?: LocalDate.now()

        var dayText = "$totalString Day$dayString"
        // A request whose start year differs from the current year gets " - " and that year
        // appended, for example "3 Days - " followed by the year.
        val requestYear = if (dateValue.year == LocalDate.now().year) "" else " - ${dateValue.year}"
        dayText += requestYear
        textViewDays.text = dayText

        // dates
        val day = request.days.firstOrNull()?.day
        // When there are no days, the date shows "0" and the month text becomes null, which clears
        // it.
        textViewDate.text = "${day?.dayOfMonth ?: 0}"
        textViewMonth.text = day?.toString(DateTimeFormat.forPattern("MMM"))?.uppercase(Locale.getDefault())

        // cancelled
        if (request.isCancelled) {
            messageView.text = "Pending cancellation"
            val backgroundColor = getThemeColor(view.context, R.attr.backgroundMedium)
            messageView.setBorderColor(backgroundColor)

        } else {
            // If any part of the response message chain is null, the message becomes empty, so the
            // box is hidden below.
            val msg = request.response?.message?.message?.trim() ?: ""
            messageView.text = msg
            val borderColor = getThemeColor(view.context, R.attr.error)
            messageView.setBorderColor(borderColor)
        }

        // hide comments box
        messageView.visibility = if (messageView.text.isBlank()) View.GONE else View.VISIBLE

        // Reads `date.start` itself, not the today fallback, so a missing start is never treated
        // as past. The comparison is strict, so a request starting today keeps full opacity.
        val isRequestInPast = (date?.start != null && date.start < LocalDate.now())
        val alpha = if (isRequestInPast) 0.33f else 1.0f

        viewDateBorder.alpha = alpha
        // Chaining the values keeps all three date views at one alpha.
        textViewDate.alpha = viewDateBorder.alpha
        textViewMonth.alpha = textViewDate.alpha

        // A PENDING status, or no response at all, falls into `else` and shows the warning-tinted
        // dot.
        when (request.response?.status) {
            HolidayStatus.APPROVED -> {
                setTint(R.attr.success)
                imageViewIcon.setImageResource(R.drawable.ic_tick)
            }
            HolidayStatus.REJECTED -> {
                setTint(R.attr.error)
                imageViewIcon.setImageResource(R.drawable.ic_close)
            }
            else -> {
                setTint(R.attr.warning)
                imageViewIcon.setImageResource(R.drawable.ic_dot)
            }
        }

        view.isActivated = isSelected

        checkBox.visibility = if (isInSelectionMode) View.VISIBLE else View.GONE
        // The checkbox is checked only while in selection mode, so leaving selection mode clears
        // it even if the item is still selected.
        checkBox.isChecked = isSelected && isInSelectionMode
    }

    private fun setTint(@AttrRes attr: Int) {
        imageViewIcon.setColorFilter(getThemeColor(view.context, attr))
    }

    fun flash() {
        // Animates the overlay's alpha from 0 to 1 and back to 0 over 400 ms, a single fade in and
        // out.
        val alpha = ObjectAnimator.ofFloat(flashBackground, "alpha", 0f, 1f, 0f)
        alpha.duration = 400
        alpha.start()
    }

    /**
     * Each call creates a new object; the position is read when it is asked for, and the key is
     * null until `bind` has stored a request.
     */
    fun getItemDetails(): ItemDetailsLookup.ItemDetails<String> =
        object : ItemDetailsLookup.ItemDetails<String>() {
            override fun getPosition(): Int = adapterPosition
            override fun getSelectionKey(): String? = request?.id
        }
}
