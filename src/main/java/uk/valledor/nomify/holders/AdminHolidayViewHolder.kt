/*
 * Fills one admin list row for a holiday request: avatar, name, comment or type, day total, a
 * cancellation banner and a clash warning. The constructor looks up the child views once and sets
 * the banner border from the theme. bind is then called for each request shown. It sets every
 * view's text or visibility and both click listeners, so a recycled row carries nothing over from
 * the previous request.
 */
package uk.valledor.nomify.holders

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.makeramen.roundedimageview.RoundedImageView

import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.extensions.showProfile
import uk.valledor.nomify.models.holiday.HolidayRequest
import uk.valledor.nomify.utilities.HolidayUtils
import uk.valledor.nomify.utilities.PicassoHelper
import uk.valledor.nomify.views.MessageView

class AdminHolidayViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

    val textViewName: TextView = view.findViewById(R.id.textViewName)
    val textViewComment: TextView = view.findViewById(R.id.textViewComment)
    val textViewDays: TextView = view.findViewById(R.id.textViewDays)

    val textViewClash: TextView = view.findViewById(R.id.textViewClash)

    val imageViewUser: RoundedImageView = view.findViewById(R.id.imageViewUser)
    val imageViewClash: ImageView = view.findViewById(R.id.imageViewClash)

    val messageView: MessageView = view.findViewById(R.id.messageView)

    init {
        val borderColor = view.context.getThemeColor(R.attr.backgroundMedium)
        messageView.setBorderColor(borderColor)
    }

    fun bind(request: HolidayRequest, clickHandler: (HolidayRequest) -> Unit) {

        PicassoHelper.load(request.user?.avatar, imageViewUser)

        // User name
        textViewName.text = request.user?.name ?: "Unnamed User"


        // Comment
        textViewComment.text = request.comment ?: ""

        // A blank comment, as well as a null one, falls back to the name of the request type.
        if (textViewComment.text.isNullOrBlank()) {
            textViewComment.text = request.type.name
        }

        // Number of days
        val dayCount = HolidayUtils.count(request.days)
        val dayCountString = HolidayUtils.string(dayCount)
        // The plural suffix is dropped only for a total of exactly 1f, so 1f reads as "Day" while
        // 0.5f or 2f read as "Days".
        val dayString = if (dayCount == 1f) "" else "s"
        textViewDays.text = "$dayCountString Day$dayString"

        // Cancellation requested
        messageView.visibility = if (request.isCancelled) View.VISIBLE else View.GONE
        // The banner text is set even when the banner is hidden. It uses the user's first name
        // when there is one.
        messageView.text = request.user?.firstname?.let { "$it requested cancellation" } ?: "Cancellation requested"

        // Show warning if there is a clash
        var hasWarning = false
        // Any day with a non-empty clashesWith list flags the whole request.
        for (day in request.days) {
            if (!day.clashesWith.isNullOrEmpty()) {
                hasWarning = true
            }
        }

        // Set visibility
        textViewClash.visibility = if (hasWarning) View.VISIBLE else View.GONE
        // The icon copies the text's visibility, so the two always show or hide together.
        imageViewClash.visibility = textViewClash.visibility

        // Tap handler
        view.setOnClickListener {
            clickHandler(request)
        }

        // With no user on the request, tapping the avatar does nothing.
        imageViewUser.setOnClickListener {
            request.user?.let { user -> view.context.showProfile(user) }
        }

    }

}
