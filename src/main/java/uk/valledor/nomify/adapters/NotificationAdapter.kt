/*
 * Lists Notification values in a RecyclerView with item_notification rows, handing both display
 * and click handling to NotificationViewHolder.bind.
 */
package uk.valledor.nomify.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.inflate
import uk.valledor.nomify.holders.NotificationViewHolder
import uk.valledor.nomify.models.core.Notification

class NotificationAdapter(
        val items: MutableList<Notification>, val clickListener: (Notification) -> Unit
) : RecyclerView.Adapter<NotificationViewHolder>() {

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        val inflatedView = parent.inflate(R.layout.item_notification, false)
        return NotificationViewHolder(inflatedView)
    }

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        // items is read by index here, so any change to it needs a matching notify call before
        // rows are rebound.
        holder.bind(items[position], clickListener)
    }
}
