/*
 * Binds one feed entry, either a post or an event, into a reusable feed row and wires the row's
 * taps. bindItem stores the delegate, then runs the binders in a fixed order: image, text, author,
 * more button, documents and stats, then the row tap and the action pill, and finally the post- or
 * event-specific parts. Because the holder is reused for other entries, most binders set
 * visibility and listeners on every branch so nothing from the previous entry carries over. Taps
 * go to the FeedAdapter.Delegate, to DocumentManager for downloads and to Network for event
 * attendance, and action and attendance changes are written back into the bound model object.
 */
package uk.valledor.nomify.holders

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.snackbar.Snackbar
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso

import java.io.ByteArrayOutputStream
import java.util.Locale

import kotlin.math.max
import kotlin.properties.Delegates

import kotlinx.serialization.cbor.Cbor

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

import uk.valledor.nomify.R
import uk.valledor.nomify.activities.ImageActivity
import uk.valledor.nomify.adapters.FeedAdapter
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.extensions.showProfile
import uk.valledor.nomify.models.feed.Document
import uk.valledor.nomify.models.feed.DocumentProgress
import uk.valledor.nomify.models.feed.Event
import uk.valledor.nomify.models.feed.FeedContentItem
import uk.valledor.nomify.models.feed.FeedStats
import uk.valledor.nomify.models.feed.Post
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.network.SessionData
import uk.valledor.nomify.utilities.DocumentManager
import uk.valledor.nomify.utilities.FeedPermissionsHelper
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.PicassoHelper
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.TimeSince
import uk.valledor.nomify.views.DocumentButton

class HomeViewHolder(view: View): FeedAdapter.BaseHolder(view) {

    val textViewName: TextView = view.findViewById(R.id.textViewUser)
    val textViewDate: TextView = view.findViewById(R.id.textViewDate)
    val textViewBody: TextView = view.findViewById (R.id.textViewBody)
    val textViewTitle: TextView = view.findViewById (R.id.textViewTitle)
    val imageViewUser: RoundedImageView = view.findViewById (R.id.imageViewUser)
    val imageViewMain: RoundedImageView = view.findViewById (R.id.imageViewMain)
    val imageViewPriority: ImageView = view.findViewById (R.id.imageViewPriority)
    val layoutAction: LinearLayout = view.findViewById (R.id.layoutAction)
    val textViewAction: TextView = view.findViewById (R.id.textViewAction)
    val imageViewAction = view.findViewById<ImageView> (R.id.imageViewAction)
    val buttonBodyExpand: Button = view.findViewById(R.id.buttonBodyExpand)

    val buttonMore: ImageButton = view.findViewById(R.id.buttonMore)
    val buttonMorePadding: View = view.findViewById(R.id.viewMoreButtonPadding)

    val eventLayout: ConstraintLayout = view.findViewById(R.id.eventLayout)
    val textViewEventTime: AppCompatTextView = view.findViewById(R.id.textViewEventTime)
    val textViewEventDate: AppCompatTextView = view.findViewById(R.id.textViewEventDate)
    val textViewEventMonth: AppCompatTextView = view.findViewById(R.id.textViewEventMonth)
    val textViewEventLocation: AppCompatTextView = view.findViewById(R.id.textViewEventLocation)
    val textViewEventPostcode: AppCompatTextView = view.findViewById(R.id.textViewEventPostcode)
    val textViewEventGoing: AppCompatTextView = view.findViewById(R.id.textViewEventGoing)
    val textViewEventNumGoing: AppCompatTextView = view.findViewById(R.id.textViewEventNumGoing)
    val imageViewEventTick: ImageView = view.findViewById(R.id.imageViewEventTick)

    val linearLayout: LinearLayout = view.findViewById(R.id.linearLayout)
    val layoutStats: LinearLayout = view.findViewById(R.id.layoutStats)
    val textViewStatsAction: TextView = view.findViewById(R.id.textViewStatsAction)
    val textViewStatsComment: TextView = view.findViewById(R.id.textViewStatsComment)

    /**
     * Tracks the buttons this holder added to linearLayout, so bindDocuments can remove exactly
     * those on the next bind without touching the layout's other children.
     */
    var documentButtons: MutableList<DocumentButton> = mutableListOf()

    /**
     * The callback runs on every assignment: true tints the tick and the going label with the
     * primary colour, false with textMedium. The initial false does not call it, so the colours
     * come from the layout until bindEvent first assigns a value.
     */
    var isGoing by Delegates.observable(false) { _ , _, value ->
        val colour = view.context.getThemeColor(if (value) R.attr.primary else R.attr.textMedium)
        imageViewEventTick.setColorFilter(colour)
        textViewEventGoing.setTextColor(colour)
    }

    /**
     * Set first in bindItem. The binders and every click listener read it, so no binder may run
     * before bindItem has assigned it.
     */
    lateinit var delegate: FeedAdapter.Delegate

    /**
     * The item last bound with an expanding body, which the body's one layout listener checks.
     */
    private var expandingItem: FeedContentItem? = null

    fun bindItem(item: FeedContentItem, activity: Activity, delegate: FeedAdapter.Delegate) {
        this.delegate = delegate

        bindImage(item, activity)
        bindText(item)
        bindAuthor(item)
        bindMoreButton(item)
        bindDocuments(item)

        // Stats are hidden on the detail screen. The action count needs a Post with an action and
        // FeedPermissionsHelper's permission to view who acted; otherwise action is null and
        // bindStats hides that line.
        val stats = if (delegate.isDetailScreen()) null else item.stats
        val action = (item as? Post)?.action.takeIf { FeedPermissionsHelper.canViewActionedUsers(item) }
        bindStats(stats, action)

        // The ripple background and tap listener are cleared in the else branch, so a row reused
        // from a tappable entry does not keep them.
        if (delegate.isItemTapEnabled(item)) {
            view.setBackgroundResource(R.drawable.ripple_effect)
            view.setOnClickListener { delegate.itemTapped(item) }
        } else {
            view.setBackgroundResource(0)
            view.setOnClickListener(null)
        }

        // A completed action must be confirmed before it is undone, while an open one toggles at
        // once. Non-posts return early, and bindEvent hides this layout anyway.
        layoutAction.setOnClickListener {
            val post = item as? Post ?: return@setOnClickListener
            if (post.isActionComplete) {
                showActionConfirmationAlert(post)
            } else {
                handleAction(post)
            }
        }

        // Runs last because bindDocuments re-adds layoutAction, and bindPost and bindEvent then
        // decide whether it is shown.
        when(item) {
            is Post -> bindPost(item)
            is Event -> bindEvent(item)
        }
    }

    private fun bindPost(post: Post) {

        eventLayout.visibility = View.GONE

        // With an action, the label and icon take the primary colour once it is complete and
        // textMedium while it is open. The pill background is tinted separately.
        post.action?.let {
            textViewAction.text = text(it)
            val colour = view.context.getThemeColor(
                if (post.isActionComplete) R.attr.primary else R.attr.textMedium
            )
            textViewAction.setTextColor(colour)
            imageViewAction.setColorFilter(colour, PorterDuff.Mode.SRC_ATOP)
            layoutAction.background.setColorFilter(
                view.context.getThemeColor(R.attr.backgroundMedium),
                PorterDuff.Mode.SRC_ATOP
            )
            layoutAction.visibility = View.VISIBLE
        } ?: run {
            layoutAction.visibility = View.GONE
        }

        imageViewPriority.visibility = if (post.isPriority) View.VISIBLE else View.GONE
    }

    private fun bindText(item: FeedContentItem) {
        textViewTitle.text = item.title.trim()
        // The visibility check uses the trimmed text, so a title of only spaces becomes empty and
        // is hidden.
        textViewTitle.visibility = if (textViewTitle.text?.isNotEmpty() == true) View.VISIBLE else View.GONE

        textViewBody.text = item.body.trim()
        textViewBody.visibility = if (textViewBody.text?.isNotEmpty() == true) View.VISIBLE else View.GONE

        textViewDate.text = TimeSince(item.postDate).getLongString()
        if (delegate.isExpandingBodyEnabled(item)) {
            textViewBody.setOnClickListener(expandClickListener)
            buttonBodyExpand.setOnClickListener(expandClickListener)
            // The observable fires even when the value does not change, so this always resets
            // maxLines to 6 and the label to "Read More", collapsing a body left expanded by the
            // previous entry.
            isBodyExpanded = false
            // Under 6 lines there is nothing to expand. For example, 4 lines hide the button and 6
            // or more show it.
            buttonBodyExpand.visibility = if (textViewBody.lineCount < 6) View.GONE else View.VISIBLE
            // lineCount is not final until layout, so visibility is checked again once the view
            // has been laid out, by a listener added on this holder's first such bind only. The
            // delegate is asked again because the check runs on later layouts too.
            if (expandingItem == null) textViewBody.viewTreeObserver.addOnGlobalLayoutListener {
                buttonBodyExpand.visibility = if (textViewBody.lineCount >= 6 && delegate.isExpandingBodyEnabled(expandingItem!!)) View.VISIBLE else View.GONE
            }
            expandingItem = item
        } else {
            textViewBody.setOnClickListener(null)
            buttonBodyExpand.setOnClickListener(null)
            // Without expansion the body has no line limit and the expand button stays hidden.
            isBodyExpanded = true
            buttonBodyExpand.visibility = View.GONE
        }
    }

    private fun bindImage(item: FeedContentItem, activity: Activity) {
        val image = item.image
        // A null or empty image hides the main image. The click listener below is still set, but
        // it cannot be tapped while the view is gone.
        if (!image.isNullOrEmpty()) {
            imageViewMain.visibility = View.VISIBLE
            Picasso.get().load(image).into(imageViewMain)
        } else {
            imageViewMain.visibility = View.GONE
        }

        // Opens ImageActivity with the item encoded as CBOR under a key that depends on its type,
        // plus the displayed bitmap if there is one. The shared-element transition is tied to the
        // name "mainImage".
        imageViewMain.setOnClickListener {
            val intent = Intent(imageViewMain.context, ImageActivity::class.java)

            if (item is Event) {
                intent.putExtra("event_to_display", Cbor.encodeToByteArray(Event.serializer(), item))
            } else if (item is Post) {
                intent.putExtra("post_to_display", Cbor.encodeToByteArray(Post.serializer(), item))
            }

            // getImageByteArray returns null when the drawable is not a BitmapDrawable, for
            // example when nothing has loaded yet, and then the extra is left out.
            getImageByteArray()?.let { intent.putExtra("image_to_display", it) }

            val options = ActivityOptions.makeSceneTransitionAnimation(activity,
                imageViewMain, "mainImage")
            view.context.startActivity(intent, options.toBundle())
        }
    }

    private fun bindAuthor(item: FeedContentItem) {
        // Company items show the session company's image and name, with "Company" as the fallback
        // name and a placeholder image. The profile tap is cleared for them.
        if (item.isFromCompany) {
            PicassoHelper.load(SessionData.company?.image, imageViewUser, R.drawable.company_placeholder)
            textViewName.text = SessionData.company?.name ?: "Company"
            imageViewUser.setOnClickListener(null)
        } else {
            PicassoHelper.load(item.user?.avatar, imageViewUser)
            textViewName.text = item.user?.name
            // The user is read again at tap time, so a null user makes the tap do nothing.
            imageViewUser.setOnClickListener {
                item.user?.let { user -> view.context.showProfile(user) }
            }
        }
    }

    private fun bindMoreButton(item: FeedContentItem) {
        // The listener is set even when the button is hidden. The padding view forwards its taps
        // to buttonMore, so both run the same delegate call.
        buttonMore.visibility = if (delegate.isMoreMenuEnabled(item)) View.VISIBLE else View.GONE
        buttonMore.setOnClickListener { delegate.moreTapped(item, it) }
        buttonMorePadding.setOnClickListener { buttonMore.callOnClick() }
    }

    private fun bindDocuments(item: FeedContentItem) {
        // remove existing buttons
        documentButtons.forEach {
            linearLayout.removeView(it)
        }

        // start again
        documentButtons.clear()

        // Documents already on the device start in the Downloaded state. Otherwise the button
        // subscribes to that document's download progress, so a download started elsewhere also
        // updates it.
        item.documents?.forEach { document ->
            DocumentButton(view.context).apply {
                display(document)

                val file = DocumentManager.generateFile(document.id, document.ext, view.context)
                if (DocumentManager.hasFile(file)) {
                    setProgress(DocumentProgress.Downloaded(file))
                } else {
                    DocumentManager.subscribeToDownloadProgress(document.id) { progress ->
                        setProgress(progress)
                    }
                }

                setOnClickListener {
                    documentTapped(document, this)
                }
                documentButtons.add(this)
                linearLayout.addView(this)
            }
        }

        // add action layout
        linearLayout.removeView(layoutAction)
        linearLayout.addView(layoutAction)

        // add stats layout again
        linearLayout.removeView(layoutStats)
        linearLayout.addView(layoutStats)
    }

    private fun bindStats(stats: FeedStats?, action: Post.Action?) {
        // Even with stats present, the section is hidden when both lines are hidden. For example,
        // comments turned off in Config and a null action leave nothing to show.
        layoutStats.visibility = if (stats == null) View.GONE else View.VISIBLE
        stats ?: return
        textViewStatsComment.visibility = if (Config.standard.comments.isActive) View.VISIBLE else View.GONE
        // Plural unless the count is exactly 1: 1 gives "1 Comment" and 0 gives "0 Comments".
        textViewStatsComment.text = "${stats.comments} Comment${if (stats.comments == 1) "" else "s"}"
        textViewStatsAction.visibility = if (action == null) View.GONE else View.VISIBLE
        action?.let {
            textViewStatsAction.text = actionText(it, stats.actions)
        }
        if (textViewStatsAction.visibility == View.GONE && textViewStatsComment.visibility == View.GONE) {
            layoutStats.visibility = View.GONE
        }
    }

    /**
     * An exhaustive `when` over the enum, so adding a Post.Action value will not compile until it
     * has a label here.
     */
    private fun actionText(action: Post.Action, count: Int) = when(action) {
        Post.Action.AGREE -> if (count == 1) "1 Agrees" else "$count Agree"
        Post.Action.READ -> "$count Read"
        Post.Action.DONE -> "$count Done"
        Post.Action.INTERESTED -> "$count Interested"
        Post.Action.AVAILABLE -> "$count Available"
    }

    /**
     * If the file is already on the device it opens at once. Otherwise it is downloaded, and each
     * progress update is fed to the button; an error or a NotDownloaded result shows a snackbar.
     */
    private fun documentTapped(document: Document, button: DocumentButton) {
        val file = DocumentManager.generateFile(document.id, document.ext, view.context ?: return)
        if (DocumentManager.hasFile(file)) {
            delegate.openDocument(file)
        } else {
            val time = DateTime.now()
            DocumentManager.download(document, view.context) { progress ->
                button.setProgress(progress)
                when(progress) {
                    DocumentProgress.Error,
                    DocumentProgress.NotDownloaded -> Snack.show(view, "File Download Error")
                    is DocumentProgress.Downloaded -> {
                        NomAnalytics.logDocumentDownloadFeed(view.context)
                        // This gives the milliseconds since the tap. A download that finishes in 3
                        // seconds opens on its own, while one that takes 8 seconds only updates
                        // the button and needs another tap.
                        if (DateTime.now().minus(time.millis).millis < 5000) {
                            // if it took under 5 seconds to download, auto open
                            delegate.openDocument(progress.file)
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Labels for the action pill, distinct from the count labels in actionText.
     */
    private fun text(action: Post.Action) = when(action) {
        Post.Action.AGREE -> "I agree"
        Post.Action.READ -> "I've read this in full"
        Post.Action.DONE -> "I've done this"
        Post.Action.INTERESTED -> "I'm interested"
        Post.Action.AVAILABLE -> "I'm available"
    }

    /**
     * Events never show the priority icon or the action pill, so both are hidden here against
     * reuse from a post.
     */
    private fun bindEvent(event: Event) {
        eventLayout.visibility = View.VISIBLE
        imageViewPriority.visibility = View.GONE
        layoutAction.visibility = View.GONE

        // Formats the event date into separate parts, for example 14:05, 09 and an upper-cased
        // month abbreviation in the default locale.
        textViewEventTime.text = DateTimeFormat.forPattern("HH:mm").print(event.date.eventDate)
        textViewEventDate.text = DateTimeFormat.forPattern("dd").print(event.date.eventDate)
        textViewEventMonth.text = DateTimeFormat.forPattern("MMM").print(event.date.eventDate).uppercase(Locale.getDefault())
        textViewEventLocation.text = event.location.name
        textViewEventPostcode.text = event.location.postcode
        textViewEventNumGoing.text = event.numGoing.toString()
        isGoing = event.isGoing
        // Updates optimistically: the flag, the model and the count change before the request is
        // sent. wasGoing holds the value just set, which is what the server receives.
        view.findViewById<View>(R.id.viewGoingClick).setOnClickListener {
            // call the server
            isGoing = !isGoing
            event.isGoing = isGoing
            val wasGoing = isGoing
            adjustNumGoing(event, isGoing)

            Network.events.putGoing(event.id, wasGoing) {

                if (!it.isSuccess) {
                    // failed to update going - revert to the previous state
                    isGoing = !wasGoing
                    adjustNumGoing(event, isGoing)
                }
            }
        }
    }

    private fun adjustNumGoing(event: Event, isGoing: Boolean) {
        // The count never goes below 0. For example, leaving at 0 keeps 0, and joining at 3 gives
        // 4.
        event.numGoing = max(0, event.numGoing + if (isGoing) 1 else -1)
        textViewEventNumGoing.text = event.numGoing.toString()
    }

    /**
     * true removes the line limit and false caps the body at 6 lines, and the button label changes
     * to match. bindText assigns this on every bind.
     */
    var isBodyExpanded by Delegates.observable(false) { _, _, value ->
        textViewBody.maxLines = if (value) Int.MAX_VALUE else 6
        buttonBodyExpand.text = if (value) "Read Less" else "Read More"
    }

    /**
     * Shared by the body text and the expand button, so tapping either one toggles the same state.
     */
    private val expandClickListener = View.OnClickListener {
        isBodyExpanded = !isBodyExpanded
    }

    /**
     * Shared functions
     */
    private fun getImageByteArray(): ByteArray? {
        // Re-encodes the bitmap currently shown as PNG, at quality 100, so the bytes can be passed
        // as an intent extra.
        return (imageViewMain.drawable as? BitmapDrawable)?.let {
            // Get bitmap, and compress to a PNG
            val bitmap = it.bitmap
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            return stream.toByteArray()
        }
    }

    /**
     * Confirm calls handleAction, which undoes the completed action. Cancel only dismisses the
     * dialog. Nothing is shown when there is no context.
     */
    private fun showActionConfirmationAlert(post: Post) {
        val ctx = view.context ?: return
        AlertDialog.Builder(ctx).apply {
            setMessage("Are you sure you want to remove your response to this post?")
            setPositiveButton("Confirm") { _, _ -> handleAction(post) }
            setNegativeButton("Cancel") { _, _ -> }
        }.create().show()
    }

    /**
     * The model is flipped before delegate.actionTapped, so the delegate sees the new state.
     * bindPost then recolours the pill to match.
     */
    private fun handleAction(post: Post) {
        // check to see if user has downloaded all docs
        if (!allowedToCompleteAction(post)) return

        post.isActionComplete = !post.isActionComplete
        delegate.actionTapped(post)
        bindPost(post)
    }

    /**
     * No action means false, and no documents means true. Undoing a response is always allowed, as
     * are actions other than AGREE, DONE and READ; those three need every document downloaded. For
     * example, a READ post with one of two documents downloaded shows "Please download all
     * documents before marking as read" and returns false.
     */
    private fun allowedToCompleteAction(post: Post): Boolean {
        val action = post.action ?: return false
        val docs = post.documents ?: return true

        if (post.isActionComplete) {
            // allowed to remove from list
            return true
        } else if (!setOf(Post.Action.AGREE, Post.Action.DONE, Post.Action.READ).contains(action)) {
            // if not one of these actions, it doesn't matter if the docs have been read
            return true
        }

        return if (allDocsAreDownloaded(docs)) {
            // all docs have downloaded so allowed
            true
        } else {
            // docs haven't downloaded - do not allow
            val actionName = when(action) {
                Post.Action.AGREE -> "agreeing"
                Post.Action.DONE -> "marking as done"
                else -> "marking as read"
            }
            Snack.show(view,"Please download all documents before $actionName", Snackbar.LENGTH_LONG)
            false
        }
    }

    private fun allDocsAreDownloaded(docs: List<Document>): Boolean {
        return docs.all {
            // The return inside the inline `all` exits allDocsAreDownloaded with false when the
            // view has no context.
            DocumentManager.hasDocument(it.id, it.ext, view.context ?: return false)
        }
    }
}
