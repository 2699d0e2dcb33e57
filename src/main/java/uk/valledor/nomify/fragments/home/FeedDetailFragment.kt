/*
 * Shows one feed post or event in full, with its action state, the users who completed its action,
 * and its comment thread. The item travels as CBOR bytes in the fragment arguments, is decoded in
 * onCreate, and is handed to a FeedDetailAdapter built in onViewCreated. Action toggles, edit
 * results, refreshes and comment changes update item, actionUsers or conversation and then push
 * them into that adapter. Edits run through PostActivity and come back through onActivityResult.
 * Action changes, edits and deletes are reported to the host activity through setResult.
 */
package uk.valledor.nomify.fragments.home

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import java.io.File
import java.util.Locale

import kotlinx.serialization.cbor.Cbor

import uk.valledor.nomify.R
import uk.valledor.nomify.activities.PostActivity
import uk.valledor.nomify.adapters.FeedAdapter
import uk.valledor.nomify.adapters.FeedDetailAdapter
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.models.core.Conversation
import uk.valledor.nomify.models.core.Message
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.models.feed.Event
import uk.valledor.nomify.models.feed.FeedContentItem
import uk.valledor.nomify.models.feed.FeedItem
import uk.valledor.nomify.models.feed.Post
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.models.internal.NetworkResult
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.utilities.AfterTextChangedWatcher
import uk.valledor.nomify.utilities.CommentPermissionHelper
import uk.valledor.nomify.utilities.DocumentManager
import uk.valledor.nomify.utilities.FeedPermissionsHelper
import uk.valledor.nomify.utilities.MenuHelper
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.Params
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.errorMessage

class FeedDetailFragment : BaseFragment() {

    companion object {
        private const val ARG_FEED_POST = "feed_post"
        private const val ARG_FEED_EVENT = "feed_event"
        fun newInstance(item: FeedContentItem): FeedDetailFragment {
            val fragment = FeedDetailFragment()
            // Each type goes under its own key so onCreate knows which serializer to use; any
            // other FeedContentItem leaves the arguments null.
            val bundle = when (item) {
                is Event -> Bundle().apply { putByteArray(ARG_FEED_EVENT, Cbor.encodeToByteArray(Event.serializer(), item)) }
                is Post -> Bundle().apply { putByteArray(ARG_FEED_POST, Cbor.encodeToByteArray(Post.serializer(), item)) }
                else -> null
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Set in onCreate from the arguments, then replaced by action taps and edit results; reading
     * it before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var item: FeedContentItem
    private lateinit var adapter: FeedDetailAdapter
    /**
     * The same list object is passed to the adapter, so refresh clears and refills it in place and
     * only needs notifyDataSetChanged.
     */
    val actionUsers: MutableList<User> = mutableListOf()
    /**
     * Latest loaded conversation. Comment posting prefers its id over item.conversation, and
     * comment deletion is offered only once it is non-null.
     */
    var conversation: Conversation? = null

    private val itemDelegate = object : FeedAdapter.Delegate {
        override fun actionTapped(post: Post) {
            Log.i("@HomeFragment", "action tapped, isComplete: ${post.isActionComplete}")
            item = post

            // Sends post.isActionComplete as it stands; on failure the flag is inverted and the
            // adapter redrawn, so the screen shows the inverted value.
            Network.posts.putAction(post.id, post.isActionComplete) {
                if (isSuccess) {
                    val intent = Intent()
                    // Uses the key "post", the same key onActivityResult reads from PostActivity
                    // results.
                    intent.putExtra("post", Cbor.encodeToByteArray(Post.serializer(), post))
                    activity?.setResult(Params.SUCCESS, intent)
                    NomAnalytics.logActionChanged(context, post.isActionComplete)
                } else {
                    post.isActionComplete = !post.isActionComplete
                    item = post

                    adapter.item = item
                    adapter.notifyDataSetChanged()

                    val title = if (post.action != null) {
                        // For example, an action whose toString is "RSVP" becomes "rsvp", then
                        // "Rsvp", giving "Post Rsvp Failed"; a null action gives "Post Action
                        // Failed".
                        post.action.toString().lowercase(Locale.getDefault()).capitalize()
                    } else {
                        "Action"
                    }
                    Snack.show(requireView(), "Post $title Failed")
                }
            }
        }

        override fun openDocument(file: File) {
            // A null context skips the launch; if no app can handle the file, the exception is
            // only logged.
            try {
                context?.let {
                    val openIntent = DocumentManager.generateOpeningIntent(it, file)
                    startActivity(openIntent)
                }
            } catch(e: android.content.ActivityNotFoundException) {
                Log.e("@HomeFragment",  "Cannot find activity to open file", e)
            }
        }

        // The tap and more callbacks do nothing here, and the is…Enabled checks below return
        // false, so this delegate switches off tapping, the per-item menu and body expansion on
        // the detail screen.
        override fun itemTapped(item: FeedItem) {
            return
        }

        override fun moreTapped(item: FeedContentItem, view: View) {
            return
        }

        override fun isDetailScreen(): Boolean {
            return true
        }

        override fun isItemTapEnabled(item: FeedContentItem): Boolean {
            return false
        }

        override fun isMoreMenuEnabled(item: FeedContentItem): Boolean {
            return false
        }

        override fun isExpandingBodyEnabled(item: FeedContentItem): Boolean {
            return false
        }
    }

    /**
     * The titles "Edit" and "Delete" are matched literally in the popup callback, so both strings
     * must change together.
     */
    private val moreListener = View.OnClickListener {
        val options = mutableListOf<String>()

        if (FeedPermissionsHelper.canEdit(item)) {
            options.add("Edit")
        }

        if (FeedPermissionsHelper.canDelete(item)) {
            options.add("Delete")
        }

        MenuHelper.showPopup(it, options) { title, _ ->
            if (title == "Edit") {
                edit(item)
            } else if (title == "Delete") {
                delete(item)
            }
        }
    }

    /**
     * Uses the same two checks as moreListener, so leftIcon is null unless the menu would have at
     * least one entry.
     */
    private val isMoreEnabled: Boolean
        get() {
            return FeedPermissionsHelper.canEdit(item)
                    || FeedPermissionsHelper.canDelete(item)
        }

    val post: Post?
        get() = item as? Post

    /**
     * Computed on each read from the current item, so a read after an edit reflects the new title
     * and permissions.
     */
    override val barConfig: CustomBarConfig
        get() = CustomBarConfig(
            title = item.title,
            leftIcon = if (isMoreEnabled) R.drawable.ic_more_dots else null,
            rightIcon = R.drawable.ic_modal_close,
            rightListener = View.OnClickListener {
                activity?.supportFinishAfterTransition()
            },
            leftListener = moreListener)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only one key is present when newInstance built the bundle; if both were present, the
        // event would win because it is decoded second.
        arguments?.let {
            it.getByteArray(ARG_FEED_POST)?.let { p ->
                item = Cbor.decodeFromByteArray(Post.serializer(), p)
            }
            it.getByteArray(ARG_FEED_EVENT)?.let { e ->
                item = Cbor.decodeFromByteArray(Event.serializer(), e)
            }
        }

        // Loading starts as soon as item is known; each callback then reaches the view and adapter
        // only when it completes.
        refresh()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_feed_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the fragment has no activity, the method returns here, which also skips the list,
        // swipe-refresh and comment setup below.
        adapter = FeedDetailAdapter(
            item,
            activity ?: return,
            itemDelegate,
            actionUsers,
            commentListener
        )

        requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).layoutManager = androidx.recyclerview.widget.LinearLayoutManager(context)
        requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).adapter = adapter

        // A swipe re-runs refresh; every branch of refresh clears the indicator when its load ends
        // or when there is nothing to load.
        requireView().findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            refresh()
        }
        requireView().findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeRefreshLayout).setColorSchemeColors(view.context.getThemeColor(R.attr.primaryDark))

        configureComments()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The result code and data are forwarded unchanged to the host activity. DELETED closes
        // this screen as well, while SUCCESS swaps in the returned item.
        if (requestCode == Params.REQUEST_CREATE_OR_UPDATE) {
            activity?.setResult(resultCode, data)
            if (resultCode == Params.DELETED) {
                activity?.supportFinishAfterTransition()
            } else if (resultCode == Params.SUCCESS) {
                val postBytes = data?.getByteArrayExtra("post")
                val eventBytes = data?.getByteArrayExtra("event")

                // The post is checked before the event. If neither extra is present, item is
                // unchanged, but the adapter and bar are still redrawn.
                if (postBytes != null) {
                    item = Cbor.decodeFromByteArray(Post.serializer(), postBytes)
                } else if (eventBytes != null) {
                    item = Cbor.decodeFromByteArray(Event.serializer(), eventBytes)
                }

                adapter.item = item
                adapter.notifyDataSetChanged()

                refreshBar()
            }
        }
    }

    private fun refresh() {
        // Action users are loaded only for posts with an action and only with permission. For an
        // event, post is null, so this is false.
        val shouldLoadActionUsers = post?.action != null && FeedPermissionsHelper.canViewActionedUsers(item)
        if (shouldLoadActionUsers) {
            // A null result keeps the previously loaded users.
            Network.posts.getActionedUsers(item.id) {
                view?.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false

                result?.let { users ->
                    actionUsers.clear()
                    actionUsers.addAll(users.map { it.user })
                    adapter.notifyDataSetChanged()
                }
            }
        }

        // This request can run alongside the action-users request, and whichever finishes first
        // clears the refresh indicator.
        if (Config.standard.comments.isActive && item.conversation?.id != null) {
            Network.conversations.get(item.conversation!!.id) {
                view?.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false

                it.result?.let { convo ->
                    conversation = convo
                    adapter.setConversation(convo)
                }
            }
        } else if (!shouldLoadActionUsers) {
            // Nothing is being loaded, so stop the refresh indicator right away
            view?.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
        }
    }

    /**
     * The item goes under EDITING_POST or EDITING_EVENT. The REQUEST_CREATE_OR_UPDATE code routes
     * the reply to onActivityResult, and any other item type gets no extra.
     */
    fun edit(item: FeedContentItem) {
        val intent = Intent(context, PostActivity::class.java)
            .apply {
                when (item) {
                    is Post -> putExtra("EDITING_POST", Cbor.encodeToByteArray(Post.serializer(), item))
                    is Event -> putExtra("EDITING_EVENT", Cbor.encodeToByteArray(Event.serializer(), item))
                }
            }
        startActivityForResult(intent, Params.REQUEST_CREATE_OR_UPDATE, ActivityOptions.makeSceneTransitionAnimation(activity).toBundle())
    }

    /**
     * The main progress bar covers the request. On success the host receives DELETED with
     * deleted_id, and this screen closes.
     */
    fun delete(item: FeedContentItem) {
        requireView().findViewById<me.zhanghai.android.materialprogressbar.MaterialProgressBar>(R.id.progressBarMain).visibility = View.VISIBLE
        val callback = { it: NetworkResult<Boolean> ->
            requireView().findViewById<me.zhanghai.android.materialprogressbar.MaterialProgressBar>(R.id.progressBarMain).visibility = View.GONE

            if (it.isSuccess) {
                val intent = Intent().apply { putExtra("deleted_id", item.id) }
                activity?.setResult(Params.DELETED, intent)
                activity?.supportFinishAfterTransition()

                NomAnalytics.logDelete(context, item)
            } else {
                Snack.show(requireView(), "We can't delete your item right now")
            }
        }

        // Posts and events use separate delete endpoints that share one callback.
        when (item) {
            is Post -> Network.posts.delete(item.id, callback)
            is Event -> Network.events.delete(item.id, callback)
            else -> {}
        }
    }

    // ------------------------------------------
    // COMMENTS
    // ------------------------------------------
    private fun configureComments() {
        // With comments inactive, the whole comment bar is hidden and no listeners are attached.
        if (Config.standard.comments.isActive) {
            requireView().findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.layoutComment).visibility = View.VISIBLE

            requireView().findViewById<android.widget.EditText>(R.id.editTextComment).addTextChangedListener(
                AfterTextChangedWatcher {
                    context?.let { context ->
                        val tintColor = context.getThemeColor(if (it.isNullOrBlank()) R.attr.backgroundMedium else R.attr.primary)
                        requireView().findViewById<android.widget.ImageView>(R.id.buttonSubmit)?.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_ATOP)
                    }
                }
            )
            requireView().findViewById<android.widget.ImageView>(R.id.buttonSubmit)!!.setOnClickListener(commentSubmitListener)

        } else {
            requireView().findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.layoutComment).visibility = View.GONE
        }
    }

    /**
     * Blank text is ignored. The conversation id comes from the loaded conversation, falls back to
     * the item's, and may be null if neither exists.
     */
    private val commentSubmitListener = View.OnClickListener {
        val comment = requireView().findViewById<android.widget.EditText>(R.id.editTextComment).text.toString()

        if (comment.isBlank()) return@OnClickListener

        requireView().findViewById<me.zhanghai.android.materialprogressbar.MaterialProgressBar>(R.id.progressBarComment).visibility = View.VISIBLE
        Network.conversations.post(comment, item.id, conversation?.id ?: item.conversation?.id) {
            requireView().findViewById<me.zhanghai.android.materialprogressbar.MaterialProgressBar>(R.id.progressBarComment).visibility = View.GONE

            val result = it.result
            // The response is the updated conversation and replaces the stored one; the text field
            // is cleared only on success, so failed text stays for a retry.
            if (result != null) {
                conversation = result
                adapter.setConversation(result)

                requireView().findViewById<android.widget.EditText>(R.id.editTextComment)?.text?.clear()
            } else {
                Snack.show(requireView(), it.error ?: errorMessage("add", "comment"))
            }
        }
    }

    /**
     * A popup appears only for comments the user may delete, and only after a conversation has
     * loaded.
     */
    private val commentListener = { comment: Message, button: View ->
        if (CommentPermissionHelper.canDelete(comment)) {
            conversation?.let { conversation ->
                MenuHelper.showPopup(button, listOf("Delete")) { _, _ ->
                    requireView().findViewById<me.zhanghai.android.materialprogressbar.MaterialProgressBar>(R.id.progressBarMain).visibility = View.VISIBLE
                    Network.conversations.delete(comment.id, conversation.id) {
                        requireView().findViewById<me.zhanghai.android.materialprogressbar.MaterialProgressBar>(R.id.progressBarMain).visibility = View.GONE
                        if (it.isSuccess) {
                            // On success the message is removed locally by id instead of
                            // reloading; if no message matches, idx is -1 and the adapter is left
                            // as it is.
                            val idx = conversation.messages.indexOfFirst { it.id == comment.id }
                            if (idx != -1) {
                                conversation.messages = conversation.messages.toMutableList().apply { removeAt(idx) }
                                adapter.setConversation(conversation)
                            }
                        } else {
                            Snack.show(button, it.error ?: errorMessage("delete", "comment"))
                        }
                    }
                }
            }
        }
    }
}
