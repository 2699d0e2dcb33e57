/*
 * Builds a menu list of MoreItem entries in which three specific MoreRow values and any
 * MoreSectionHeader get their own layouts. getItemViewType maps each item to an ITEM_ code,
 * onCreateViewHolder turns that code into a matching holder class, and onBindViewHolder fills the
 * holder according to its class. Every row sends taps to selectionHandler. At bind time the
 * profile row reads the current user from SessionData and the notifications row reads
 * notificationCount.
 */
package uk.valledor.nomify.adapters

import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.inflate
import uk.valledor.nomify.models.internal.MoreItem
import uk.valledor.nomify.models.internal.MoreRow
import uk.valledor.nomify.models.internal.MoreSectionHeader
import uk.valledor.nomify.network.SessionData
import uk.valledor.nomify.utilities.PicassoHelper

class MoreAdapter(val items: MutableList<MoreItem> = mutableListOf(), val selectionHandler: (MoreItem) -> Unit) :
        RecyclerView.Adapter<MoreAdapter.BaseViewHolder>() {

    /**
     * View type codes that getItemViewType and onCreateViewHolder must agree on;
     * onCreateViewHolder treats any code it does not list as the standard icon layout.
     */
    companion object {
        const val ITEM_STANDARD = 1
        const val ITEM_PROFILE = 2
        const val ITEM_LOGOUT = 3
        const val ITEM_SECTION_HEADER = 4
        const val ITEM_NOTIFICATIONS = 5
    }

    /**
     * Only read during bind, so a new count shows on the badge once the notifications row is
     * rebound, for example after a notify call.
     */
    var notificationCount: Int = 0

    override fun getItemCount(): Int = items.size

    /**
     * The equality checks run before the header test, so those three rows never reach it; anything
     * that matches nothing becomes ITEM_STANDARD.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items[position]

        return when {
            item == MoreRow.PROFILE -> ITEM_PROFILE
            item == MoreRow.LOGOUT -> ITEM_LOGOUT
            item == MoreRow.NOTIFICATIONS -> ITEM_NOTIFICATIONS
            item is MoreSectionHeader -> ITEM_SECTION_HEADER
            else -> ITEM_STANDARD
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {

        return when (viewType) {
            ITEM_PROFILE -> {
                ProfileViewHolder(parent.inflate(R.layout.item_more_profile, false))
            }
            ITEM_LOGOUT -> {
                StandardViewHolder(parent.inflate(R.layout.item_more_logout, false))
            }
            ITEM_NOTIFICATIONS -> {
                NotificationsViewHolder(parent.inflate(R.layout.item_more_notifications, false))
            }
            ITEM_SECTION_HEADER -> {
                StandardViewHolder(parent.inflate(R.layout.item_more_section, false))
            }
            else -> {
                StandardIconViewHolder(parent.inflate(R.layout.item_more_standard, false))
            }
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val item = items[position]
        // Captures the item for this position, so a recycled view reports the row it currently
        // shows.
        holder.view.setOnClickListener { selectionHandler(item) }
        // Branches on holder class, not view type, so logout and section header rows both bind as
        // StandardViewHolder and set only their title, ignoring item.icon.
        when (holder) {
            is StandardViewHolder -> {
                holder.textView.text = item.title
            }
            is StandardIconViewHolder -> {
                // Four MoreRow entries take their title from string resources, and every other
                // standard row uses item.title.
                holder.textView.text = titleForSpecialRow(item, holder.view.resources) ?: item.title
                holder.imageView.setImageResource(item.icon)
            }
            is ProfileViewHolder -> {
                // All three fields come from SessionData.user, not from the item; when there is no
                // user, null is passed to each of these calls.
                PicassoHelper.load(SessionData.user?.avatar, holder.imageView)
                holder.textViewName.text = SessionData.user?.name
                holder.textViewDepartment.text = SessionData.user?.department?.name
            }
            is NotificationsViewHolder -> {
                holder.textView.text = item.title
                holder.imageView.setImageResource(item.icon)

                holder.textViewBadge.text = notificationCount.toString()
                // Example: a notificationCount of 0 hides the badge with GONE so it takes no
                // space, and a count of 3 shows "3".
                holder.textViewBadge.visibility = if (notificationCount > 0) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Returns null for any item other than the four listed, so the caller's elvis falls back to
     * item.title.
     */
    private fun titleForSpecialRow(moreItem: MoreItem, r: Resources) = when {
        moreItem == MoreRow.ADMIN_HOLIDAY -> r.getString(R.string.title_holiday_admin)
        moreItem == MoreRow.HOLIDAY_PLANNER -> r.getString(R.string.title_holiday_planner)
        moreItem == MoreRow.CALENDAR_EXPORTS -> r.getString(R.string.title_calendar_exports)
        moreItem == MoreRow.HOLIDAY_TYPES -> r.getString(R.string.title_holiday_types)
        else -> null
    }

    /**
     * Exposes the row's root view as view so onBindViewHolder can attach the click listener
     * whatever the subtype.
     */
    abstract class BaseViewHolder(open val view: View) : RecyclerView.ViewHolder(view)

    class StandardViewHolder(override val view: View) : BaseViewHolder(view) {
        val textView: TextView = view.findViewById(R.id.textView)
        val imageView: ImageView = view.findViewById(R.id.imageViewIcon)
    }

    class StandardIconViewHolder(override val view: View) : BaseViewHolder(view) {
        val textView: TextView = view.findViewById(R.id.textView)
        val imageView: ImageView = view.findViewById(R.id.imageViewIcon)
    }

    class ProfileViewHolder(override val view: View) : BaseViewHolder(view) {
        val textViewName: TextView = view.findViewById(R.id.textViewName)
        val textViewDepartment: TextView = view.findViewById(R.id.textViewDepartment)
        val imageView: RoundedImageView = view.findViewById(R.id.imageView)
    }

    class NotificationsViewHolder(override val view: View) : BaseViewHolder(view) {
        val textView: TextView = view.findViewById(R.id.textView)
        val imageView: ImageView = view.findViewById(R.id.imageViewIcon)
        val textViewBadge: TextView = view.findViewById(R.id.textViewBadge)
    }
}
