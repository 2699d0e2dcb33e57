/*
 * Fills the header of an admin holiday request detail. It shows the requester's avatar, name,
 * department, comment and type, the days requested against the days left, a clash marker and a
 * cancellation message. The message view's border colour is set once from the theme when the
 * holder is built, and every other view is set again on each bind. Tapping the avatar opens the
 * requester's profile.
 */
package uk.valledor.nomify.holders

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.makeramen.roundedimageview.RoundedImageView

import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.extensions.showProfile
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.models.holiday.HolidayRequest
import uk.valledor.nomify.utilities.HolidayUtils
import uk.valledor.nomify.utilities.PicassoHelper
import uk.valledor.nomify.views.MessageView

class AdminHolidayDetailHeaderViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

    val textViewName: TextView = view.findViewById(R.id.textViewName)
    val textViewClash: TextView = view.findViewById(R.id.textViewClash)
    val textViewDepartment: TextView = view.findViewById(R.id.textViewDepartment)
    val textViewDays: TextView = view.findViewById(R.id.textViewDays)
    val textViewComment: TextView = view.findViewById(R.id.textViewComment)
    val textViewCommentLabel: TextView = view.findViewById(R.id.textViewCommentLabel)
    val textViewType: TextView = view.findViewById(R.id.textViewType)
    val textViewTypeLabel: TextView = view.findViewById(R.id.textViewTypeLabel)
    val imageViewUser: RoundedImageView = view.findViewById(R.id.imageViewUser)
    val imageViewClash: ImageView = view.findViewById(R.id.imageViewClash)
    val messageView: MessageView = view.findViewById(R.id.messageView)

    init {
        val context = view.context
        // The theme colour is read through the view's context once here rather than on every bind.
        messageView.setBorderColor(context.getThemeColor(R.attr.backgroundMedium))
    }

    /**
     * Suppresses the lint warning about setting text built by concatenation.
     */
    @SuppressLint("SetTextI18n")
    fun bind (request: HolidayRequest) {

        PicassoHelper.load(
            request.user?.avatar,
            imageViewUser
        )

        // Show the user details
        textViewName.text = request.user?.name ?: "Unnamed User"
        textViewDepartment.text = request.user?.department?.name ?: ""

        // Show the comment and type
        textViewComment.text = request.comment ?: ""
        // Visibility follows the text just set, so a null or empty comment hides both the comment
        // and its label.
        textViewComment.visibility = if (textViewComment.text.isNotEmpty()) View.VISIBLE else View.GONE
        textViewCommentLabel.visibility = textViewComment.visibility
        textViewType.text = request.type.name

        // Show the days left
        val daysTaken = HolidayUtils.count(request.days)
        val daysTakenString = HolidayUtils.string(daysTaken)
        // The float count is compared with 1f exactly. For example, 0.5 or 2 days give "Days", and
        // exactly 1 gives "Day".
        val daysTakenPlural = if (daysTaken == 1f) "" else "s"
        val firstDay = request.days.firstOrNull()?.day
        // Days left come from the stats entry whose year matches the first listed day's year. No
        // days, no stats or no matching year show "?".
        val stat = request.stats?.firstOrNull { firstDay?.year == it.year }
        val statString = stat?.remaining?.let { HolidayUtils.string(it) } ?: "?"
        textViewDays.text = "$daysTakenString Day${daysTakenPlural} / $statString Left"

        // Show the clash information
        val clashingUser: User? = request.days.find { it.clashesWith?.isNotEmpty() == true }?.clashesWith?.firstOrNull()
        textViewClash.visibility = if (clashingUser != null) View.VISIBLE else View.GONE
        imageViewClash.visibility = textViewClash.visibility

        // Show the message
        messageView.visibility = if (request.isCancelled) View.VISIBLE else View.GONE
        // The text is set even when the view is hidden. A null user or first name falls back to a
        // generic line.
        messageView.text = request.user?.firstname?.let { "$it requested cancellation" } ?: "Cancellation requested"

        // Add button listeners
        imageViewUser.setOnClickListener {
            request.user?.let { view.context.showProfile(it) }
        }

    }

}
