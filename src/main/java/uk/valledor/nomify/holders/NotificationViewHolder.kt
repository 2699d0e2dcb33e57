/*
 * Binds a notification row: it picks an image, fills in the title, the description and a relative
 * time, wires up the click, and tints the background by read state. Every value comes from the
 * notification or from SessionData, so each bind rewrites every view that a reused holder shows.
 */
package uk.valledor.nomify.holders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.makeramen.roundedimageview.RoundedImageView

import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.models.core.Notification
import uk.valledor.nomify.network.SessionData
import uk.valledor.nomify.utilities.PicassoHelper
import uk.valledor.nomify.utilities.TimeSince

class NotificationViewHolder(val view: View): RecyclerView.ViewHolder(view) {

    val textViewTitle: TextView = view.findViewById(R.id.textViewTitle)
    val textViewBody: TextView = view.findViewById(R.id.textViewBody)
    val textViewDate: TextView = view.findViewById(R.id.textViewDate)
    val imageView: RoundedImageView = view.findViewById(R.id.imageView)

    fun bind(notification: Notification, clickListener: (Notification) -> Unit) {
        // With no author, the company image is shown, and a placeholder drawable is passed to
        // load.
        if (notification.author == null) {
            PicassoHelper.load(
                SessionData.company?.image,
                imageView,
                R.drawable.company_placeholder
            )
        } else {
            PicassoHelper.load(
                notification.author.avatar,
                imageView
            )
        }

        textViewTitle.text = notification.title
        textViewBody.text = notification.description
        textViewDate.text = TimeSince(notification.time).getLongString()
        view.setOnClickListener { clickListener(notification) }

        // Read rows get backgroundLight and unread rows get backgroundMedium. The colour is set in
        // both cases, so a reused holder never keeps the previous row's shade.
        val backgroundColorAttr =
            if (notification.isRead) R.attr.backgroundLight else R.attr.backgroundMedium
        view.setBackgroundColor(view.context.getThemeColor(backgroundColorAttr))
    }

}
