/*
 * Binds a message into a comment row with the author's avatar, name, body and time since creation,
 * and passes row taps to the caller.
 */
package uk.valledor.nomify.holders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.makeramen.roundedimageview.RoundedImageView

import uk.valledor.nomify.R
import uk.valledor.nomify.models.core.Message
import uk.valledor.nomify.utilities.PicassoHelper
import uk.valledor.nomify.utilities.TimeSince

class CommentViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

    val textViewBody: TextView = view.findViewById(R.id.textViewBody)
    val textViewUser: TextView = view.findViewById(R.id.textViewUser)
    val imageViewUser: RoundedImageView = view.findViewById(R.id.imageViewUser)
    val textViewDate: TextView = view.findViewById(R.id.textViewDate)

    fun bind(comment: Message, listener: (Message, View) -> Unit) {
        val user = comment.user

        // User picture
        PicassoHelper.load(user?.avatar, imageViewUser)
        // With no user, the name text is set to null, which leaves the field empty.
        textViewUser.text = user?.name

        // Body
        textViewBody.text = comment.message

        // Date
        textViewDate.text = TimeSince(comment.date.created).getLongString()

        // The listener receives textViewBody as its view argument, not the tapped row.
        view.setOnClickListener {
            listener(comment, textViewBody)
        }
    }

}
