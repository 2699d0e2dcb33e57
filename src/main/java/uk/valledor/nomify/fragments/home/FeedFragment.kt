/*
 * Holds the feed as a flat list and rebuilds the whole screen from it: refreshData replaces the
 * list from the network, the delete callback and onActivityResult change single items, and each
 * path ends in display, which regroups the list into sections with FeedPostProcessor and installs
 * a new FeedAdapter. itemDelegate receives the adapter's taps and either opens a screen for a
 * result or calls the network directly. The unread count lives in a field so it outlasts the
 * NotificationButtonAnimator, which is made again on each onStart and cancelled in onStop.
 */
package uk.valledor.nomify.fragments.home

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import java.io.File

import kotlinx.android.synthetic.main.fragment_feed.*
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.cbor.Cbor

import uk.valledor.nomify.R
import uk.valledor.nomify.activities.EventActivity
import uk.valledor.nomify.activities.FeedDetailActivity
import uk.valledor.nomify.activities.FeedbackActivity
import uk.valledor.nomify.activities.MainActivity
import uk.valledor.nomify.activities.NotificationActivity
import uk.valledor.nomify.activities.PostActivity
import uk.valledor.nomify.adapters.FeedAdapter
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.models.core.Notification
import uk.valledor.nomify.models.feed.Event
import uk.valledor.nomify.models.feed.FeedContentItem
import uk.valledor.nomify.models.feed.FeedItem
import uk.valledor.nomify.models.feed.FeedQuestionnaire
import uk.valledor.nomify.models.feed.Post
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.models.internal.NetworkResult
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.processors.FeedPostProcessor
import uk.valledor.nomify.utilities.DocumentManager
import uk.valledor.nomify.utilities.FeedPermissionsHelper
import uk.valledor.nomify.utilities.MenuHelper
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.NotificationButtonAnimator
import uk.valledor.nomify.utilities.Params
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.errorMessage

/**
 * The home tab: the feed in category sections. Screens opened from here report edits with result
 * 2 (the item as CBOR under "post" or "event") and deletes with result 3 ("deleted_id").
 */
class FeedFragment : BaseFragment() {

    companion object {
        /**
         * The detail, event, create and edit screens all use this one code, so onActivityResult
         * tells their results apart only by the extras returned.
         */
        private const val REQUEST_ITEM = 1
        private const val REQUEST_NOTIFICATIONS = 2

        fun newInstance() = FeedFragment()
    }

    /**
     * The feed as loaded, kept flat so an edited, created or deleted item can be changed in place
     * and the sections built again.
     */
    private val items = mutableListOf<FeedItem>()

    private var unreadCount = 0
    private var notificationAnimator: NotificationButtonAnimator? = null

    /**
     * A getter, so the permissions are checked again each time barConfig is read and the plus
     * button follows the current user's rights.
     */
    private val canCreate get() = FeedPermissionsHelper.canCreatePost() || FeedPermissionsHelper.canCreateEvent()

    override val barConfig: CustomBarConfig
        get() = CustomBarConfig(
            title = getString(R.string.tab_home),
            leftIcon = R.drawable.ic_notifications,
            leftListener = { showNotifications() },
            rightIcon = if (canCreate) R.drawable.ic_circle_plus else null,
            rightListener = { startActivityForResult(Intent(context, PostActivity::class.java), REQUEST_ITEM) }
        )

    private val itemDelegate = object : FeedAdapter.Delegate {
        override fun isItemTapEnabled(item: FeedContentItem) = true

        // Uses the same checks as moreTapped, so while they answer the same, an enabled menu has
        // at least one option.
        override fun isMoreMenuEnabled(item: FeedContentItem) = FeedPermissionsHelper.canEdit(item) || FeedPermissionsHelper.canDelete(item)

        override fun isExpandingBodyEnabled(item: FeedContentItem) = true

        override fun isDetailScreen() = false

        /**
         * Posts open the detail screen. Events open it too while comments are on, since comments
         * live there; otherwise they open the event screen.
         */
        override fun itemTapped(item: FeedItem) {
            // The when has no else, so any other kind of FeedItem ignores the tap; questionnaires
            // open without a request code and send no result back here.
            when (item) {
                is Post -> open(FeedDetailActivity::class.java, "post", Cbor.encodeToByteArray(Post.serializer(), item))
                is Event -> open(
                    if (Config.standard.comments.isActive) FeedDetailActivity::class.java else EventActivity::class.java,
                    "event", Cbor.encodeToByteArray(Event.serializer(), item)
                )
                is FeedQuestionnaire -> startActivity(Intent(context, FeedbackActivity::class.java)
                    .putExtra(FeedbackActivity.ARG_FEEDBACK, Cbor.encodeToByteArray(FeedQuestionnaire.serializer(), item)))
            }
        }

        override fun moreTapped(item: FeedContentItem, view: View) {
            // The chosen option is matched by these plain titles in the callback below, so a label
            // changed here must be changed there too.
            val options = mutableListOf<String>()
            if (FeedPermissionsHelper.canEdit(item)) options.add("Edit")
            if (FeedPermissionsHelper.canDelete(item)) options.add("Delete")

            MenuHelper.showPopup(view, options) { title, _ ->
                if (title == "Edit") edit(item) else if (title == "Delete") delete(item)
            }
        }

        override fun actionTapped(post: Post) {
            // The post already carries the new action state; on failure it is put back.
            Network.posts.putAction(post.id, post.isActionComplete) {
                // isSuccess and error are read from the result this callback runs on.
                if (isSuccess) {
                    NomAnalytics.logActionChanged(context, post.isActionComplete)
                } else {
                    // Flips the flag back on the same post object and asks the adapter to redraw
                    // all rows, since no new adapter is built here.
                    post.isActionComplete = !post.isActionComplete
                    recyclerView?.adapter?.notifyDataSetChanged()
                    Snack.show(view, error ?: errorMessage("update", "post"))
                }
            }
        }

        override fun openDocument(file: File) {
            try {
                // Nothing opens when the fragment has no context; when no app can open the file,
                // the error is only logged.
                context?.let { startActivity(DocumentManager.generateOpeningIntent(it, file)) }
            } catch (e: android.content.ActivityNotFoundException) {
                Log.e("@FeedFragment", "Cannot find activity to open file", e)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_feed, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set on every onViewCreated because the view, and with it the RecyclerView, is new each
        // time.
        recyclerView.layoutManager = LinearLayoutManager(context)
        swipeRefresh.setOnRefreshListener { refreshData() }
        swipeRefresh.setColorSchemeColors(view.context.getThemeColor(R.attr.primaryDark))

        // Items kept from an earlier view are shown at once; the first load shows the spinner.
        if (items.isEmpty()) progressBar.visibility = View.VISIBLE else display()
        // Runs on every new view, even when kept items are already shown, so the feed is brought
        // up to date on each return to the tab.
        refreshData()
    }

    override fun onStart() {
        super.onStart()
        // The bar is built again on every start, so the animator follows the new button.
        notificationAnimator?.cancelAnimations()
        // Null when the bar or its left image does not exist, which leaves displayUnread updating
        // only the field.
        notificationAnimator = customBar?.buttonLeftImage?.let { NotificationButtonAnimator(it) }
        notificationAnimator?.unreadCount = unreadCount
    }

    override fun onStop() {
        super.onStop()
        notificationAnimator?.cancelAnimations()
    }

    override fun onResume() {
        super.onResume()
        NomAnalytics.setScreenName(this, "FeedFragment")
    }

    /**
     * Called by MainActivity whenever the unread count arrives; it may come before the bar exists,
     * so the count is kept for onStart.
     */
    fun displayUnread(count: Int) {
        unreadCount = count
        notificationAnimator?.unreadCount = count
    }

    private fun refreshData() {
        // The lambda takes the result's first component, its data.
        Network.feed.get { (data) ->
            swipeRefresh?.isRefreshing = false
            progressBar?.visibility = View.GONE
            // Null data leaves the current feed as it is.
            data?.let {
                items.clear()
                items.addAll(it)
                display()
            }
        }
    }

    private fun display() {
        // Without an activity the list is still changed but nothing is drawn until the next
        // onViewCreated calls display.
        val activity = activity ?: return
        val processed = FeedPostProcessor(items).all
        // A new adapter each time, with null section names shown as empty strings.
        recyclerView?.adapter = FeedAdapter(processed.items, processed.names.map { it ?: "" }, activity, itemDelegate)
    }

    private fun open(screen: Class<*>, key: String, bytes: ByteArray) {
        startActivityForResult(Intent(context, screen).putExtra(key, bytes), REQUEST_ITEM)
    }

    private fun showNotifications() {
        val intent = Intent(context, NotificationActivity::class.java)
        (activity as? MainActivity)?.notifications?.let {
            // Added only when MainActivity holds notifications; otherwise the screen opens without
            // the extra.
            intent.putExtra("notifications", Cbor.encodeToByteArray(ListSerializer(Notification.serializer()), it))
        }
        startActivityForResult(intent, REQUEST_NOTIFICATIONS)
    }

    private fun edit(item: FeedContentItem) {
        when (item) {
            is Post -> open(PostActivity::class.java, "EDITING_POST", Cbor.encodeToByteArray(Post.serializer(), item))
            is Event -> open(PostActivity::class.java, "EDITING_EVENT", Cbor.encodeToByteArray(Event.serializer(), item))
        }
    }

    private fun delete(item: FeedContentItem) {
        progressBar.visibility = View.VISIBLE
        // The same callback serves posts and events; on success the item is dropped by id from
        // items and the feed redrawn.
        val callback = { result: NetworkResult<Boolean> ->
            progressBar?.visibility = View.GONE
            if (result.isSuccess) {
                remove(item.id)
                NomAnalytics.logDelete(context, item)
            } else {
                Snack.show(view, "We can't delete your item right now")
            }
        }
        when (item) {
            is Post -> Network.posts.delete(item.id, callback)
            is Event -> Network.events.delete(item.id, callback)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_NOTIFICATIONS) {
            val bytes = data?.getByteArrayExtra("notifications")
            (activity as? MainActivity)?.apply {
                // Notifications are replaced only on success with bytes present, but the count is
                // refreshed on every return, a cancel included.
                if (resultCode == Params.SUCCESS && bytes != null) setNotifications(Cbor.decodeFromByteArray(ListSerializer(Notification.serializer()), bytes))
                refreshNotificationCount()
            }
        } else if (requestCode == REQUEST_ITEM) {
            when (resultCode) {
                Params.SUCCESS -> {
                    val postBytes = data?.getByteArrayExtra("post")
                    val eventBytes = data?.getByteArrayExtra("event")
                    // If both extras came back, the post wins.
                    when {
                        postBytes != null -> update(Cbor.decodeFromByteArray(Post.serializer(), postBytes))
                        eventBytes != null -> update(Cbor.decodeFromByteArray(Event.serializer(), eventBytes))
                    }
                }
                Params.DELETED -> data?.getStringExtra("deleted_id")?.let { remove(it) }
            }
        }
    }

    /**
     * Replaces the item with the same id, or puts a new one first.
     */
    private fun update(item: FeedItem) {
        val index = items.indexOfFirst { it.id == item.id }
        // With items a, b: an edited b is written back at index 1, keeping its place in the list;
        // a new c has no match (-1) and gives c, a, b.
        if (index == -1) items.add(0, item) else items[index] = item
        display()
    }

    private fun remove(id: String) {
        // Removes every item with this id; an unknown id leaves the list as it was but still
        // redraws.
        items.removeAll { it.id == id }
        display()
    }
}
