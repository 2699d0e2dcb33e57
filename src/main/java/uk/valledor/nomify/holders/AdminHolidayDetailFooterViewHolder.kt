/*
 * Binds the approve and decline buttons at the foot of an admin holiday request. Each bind stores
 * the request and attaches the caller's listeners. It then sets each button's enabled state,
 * opacity and label from the request's response status and cancellation flag.
 */
package uk.valledor.nomify.holders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import uk.valledor.nomify.R
import uk.valledor.nomify.models.holiday.HolidayRequest
import uk.valledor.nomify.models.holiday.HolidayStatus

class AdminHolidayDetailFooterViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

    val buttonApprove: TextView = view.findViewById(R.id.buttonApprove)
    val buttonDecline: TextView = view.findViewById(R.id.buttonDecline)

    /**
     * Holds the request from the latest bind and is null before the first bind.
     */
    var request: HolidayRequest? = null

    fun bind (
        request: HolidayRequest,
        approveListener: View.OnClickListener,
        declineListener: View.OnClickListener,
    ) {

        // Store the request
        this.request = request

        // Add button listeners
        buttonApprove.setOnClickListener(approveListener)
        buttonDecline.setOnClickListener(declineListener)

        // Show the right status
        buttonApprove.isEnabled = (request.response?.status != HolidayStatus.APPROVED) || request.isCancelled
        buttonDecline.isEnabled = (request.response?.status != HolidayStatus.REJECTED) || request.isCancelled

        // Show disabled state when needed
        buttonApprove.alpha = if (buttonApprove.isEnabled) 1.0f else 0.3f
        buttonDecline.alpha = if (buttonDecline.isEnabled) 1.0f else 0.3f

        // Show the right text
        buttonApprove.text = if (request.isCancelled) "Confirm" else "Approve"
        buttonDecline.text = if (request.isCancelled) "Reject" else "Decline"

    }

}
