/*
 * Shows the user's notifications in a list fetched from the network, lets them mark one or all as
 * read, and hands the current list back to the hosting activity as its result. The single mutable
 * `items` list is shared by the adapter and every update method. Each change mutates it in place,
 * then notifies the adapter, and read-state changes re-publish it through `updateActivityResult`.
 * A fetch runs when the view is created and on each swipe-to-refresh. A fetch that returns data
 * replaces the list and then resets the unread count on the server and in `MainActivity`.
 */
package uk.valledor.nomify.fragments.home

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.fragment_notification.view.*
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.cbor.Cbor
import uk.valledor.nomify.R
import uk.valledor.nomify.activities.BaseFragmentActivity
import uk.valledor.nomify.activities.MainActivity
import uk.valledor.nomify.adapters.NotificationAdapter
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.models.core.Notification
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.utilities.Navigator
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.Params
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.views.SimpleDivider

class NotificationFragment : BaseFragment() {
    /**
     * The left button pops the fragment stack when there is something to pop, otherwise finishes
     * the activity. The right button marks every unread notification read.
     */
    override val barConfig: CustomBarConfig = CustomBarConfig(
            title = "Notifications",
            rightIcon = R.drawable.ic_mark_read,
            leftIcon = R.drawable.ic_arrow_left,
            leftListener = {
                if (baseActivity?.canUnwindFragment() == true) {
                    baseActivity?.unwindFragment()
                } else {
                    activity?.supportFinishAfterTransition()
                }
            },
            rightListener = { markAllRead() }
        )

    private val items: MutableList<Notification> = mutableListOf()
    /**
     * Lazy, so the adapter is built on first access, by which time `clickListener` (declared
     * below) has been initialised.
     */
    private val adapter: NotificationAdapter by lazy {
        NotificationAdapter(items, clickListener)
    }
    /**
     * Tapping an unread notification marks it read before navigating. A null route, or one
     * `Navigator.Location.from` cannot resolve, leaves the user on this screen.
     */
    private val clickListener: ((Notification) -> Unit) = {
        if (!it.isRead) {
            markRead(it)
        }
        it.route?.let { route ->
            Navigator.Location.from(route)?.let { loc ->
                Navigator.navigate(loc, activity as BaseFragmentActivity)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_notification, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.i("@NotificationFragment", "onViewCreated")
        requireView().recyclerView.run {
            layoutManager = null
            layoutManager = LinearLayoutManager(this@NotificationFragment.context)
            // The qualified `this` picks the fragment's adapter, because a bare `adapter` inside
            // `run` would name the RecyclerView's own property.
            adapter = this@NotificationFragment.adapter
        }
        // A swipe runs the same fetch as the initial load, and that fetch's callback clears the
        // spinner.
        requireView().swipeRefreshLayout.setOnRefreshListener(::refreshData)
        requireView().swipeRefreshLayout.setColorSchemeColors(view.context.getThemeColor(R.attr.primaryDark))
        requireView().recyclerView.addItemDecoration(SimpleDivider(requireView().recyclerView.context))
        refreshData()
    }

    override fun onResume() {
        super.onResume()
        NomAnalytics.setScreenName(this, "NotificationsFragment")
    }

    fun setNotifications(new: List<Notification>) {
        items.clear()
        items.addAll(new)
        // A full refresh is needed because every row may have changed.
        adapter.notifyDataSetChanged()
    }

    private fun clearReadCount() {
        // The callback ignores `result`, so the activity's count is zeroed whether or not the
        // reset request succeeded.
        Network.notifications.putUnreadCountReset { result ->
            (activity as? MainActivity)?.notificationUnreadCount = 0
        }
    }

    private fun refreshData() {
        // The destructured first component is the fetched list. The spinner stops even when it is
        // null, in which case the old list and the unread count are left as they were.
        Network.notifications.get { (data) ->
            view?.swipeRefreshLayout?.isRefreshing = false
            data?.let {
                items.clear()
                items.addAll(it)
                adapter.notifyDataSetChanged()
                clearReadCount()
            }
        }
    }

    private fun markRead(notification: Notification) {
        Network.notifications.putRead(notification.resourceId) { result ->
            if (!result.isSuccess) {
                // The position is looked up again by id because a refresh may have replaced the
                // list while the request ran. If the item is gone, nothing is reverted.
                val position = items.indexOfFirst { it.id == notification.id }
                if (position >= 0) {
                    items[position].isRead = false
                    updateActivityResult()
                }
            }
        } // Optimistic: shown as read before the request completes, reverted on failure

        // Update Ui
        val position = items.indexOfFirst { it.id == notification.id }
        if (position >= 0) {
            items[position].isRead = true
            adapter.notifyItemChanged(position)
            updateActivityResult()
        }
    }

    /**
     * One request is sent per distinct resource id, and completion is judged against that count.
     * For example, unread items with resource ids a, a, b send two requests. After both answer,
     * the progress bar hides, the result is published, and any single failure shows the error
     * snackbar.
     */
    private fun markAllRead() {
        requireView().progressBar.visibility = View.VISIBLE
        val unread = items.filter { !it.isRead }
        val unreadResourceIds = unread.map { it.resourceId }.toSet()
        var successes = 0
        var fails = 0
        fun handleResponse(success: Boolean) {
            if (success) successes++ else fails++
            if (successes + fails >= unreadResourceIds.size) {
                view?.progressBar?.visibility = View.GONE
                updateActivityResult()
                if (fails == 0) {
                    Snack.show(view, "Marked as Read")
                } else {
                    Snack.show(view, "Network Error: Cannot Mark as Read")
                }
            }
        }
        for (resourceId in unreadResourceIds) {
            Network.notifications.putRead(resourceId) { result ->
                if (result.isSuccess) {
                    // Only successful ids are shown as read, so failed ones stay unread on screen.
                    displayRead(resourceId)
                }
                handleResponse(result.isSuccess)
            }
        }
        // With nothing unread no request is sent, so one synthetic success ends the run and shows
        // "Marked as Read".
        if (unread.isEmpty()) {
            handleResponse(true)
        }
    }

    /**
     * Every item sharing the resource id is marked, since one request covers them all.
     */
    private fun displayRead(resourceId: String) {
        val resourceMatches = items.filter { it.resourceId == resourceId }
        if (resourceMatches.isEmpty()) {
            return
        }
        for (resourceMatch in resourceMatches) {
            val position = items.indexOfFirst { it.id == resourceMatch.id }
            if (position != -1) {
                resourceMatch.isRead = true
                items[position] = resourceMatch
                adapter.notifyItemChanged(position)
            }
        }
    }

    private fun updateActivityResult() {
        Log.i("@NotificationFragment", "updateActivityResult()")
        activity?.setResult(
            Params.SUCCESS,
            Intent().apply {
                // The whole current list is CBOR-encoded under "notifications". Each call
                // overwrites the previous result, so the caller sees the latest read states.
                putExtra("notifications", Cbor.encodeToByteArray(ListSerializer(Notification.serializer()), items))
            }
        )
    }

    companion object {
        fun newInstance(): NotificationFragment {
            return NotificationFragment()
        }
    }
}
