/*
 * Lets the user finish the details of a feed item, either a Post or an Event, and then create or
 * update it on the server. onViewCreated wires the click listeners and the action spinner. Each
 * onStart rebuilds the bar from the hosting PostActivity and calls edit, which copies editingItem
 * into the views. Pickers, dialogs and the place autocomplete change fragment state.
 * updateEditingItemFromCurrentState writes the views back into editingItem before the fragment
 * leaves, opens a picker or submits. prepareAndSubmit validates, submit creates or updates through
 * Network, and finish links pending documents and returns the item to the activity as CBOR bytes.
 */
package uk.valledor.nomify.fragments.home

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode

import kotlin.properties.Delegates

import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.encodeToByteArray

import me.zhanghai.android.materialprogressbar.MaterialProgressBar

import org.joda.time.DateTime
import org.joda.time.LocalDate
import org.joda.time.LocalTime
import org.joda.time.format.DateTimeFormat

import uk.valledor.nomify.R
import uk.valledor.nomify.activities.BaseFragmentActivity
import uk.valledor.nomify.activities.PostActivity
import uk.valledor.nomify.extensions.setupBar
import uk.valledor.nomify.fragments.PeopleFragment
import uk.valledor.nomify.fragments.more.postcode
import uk.valledor.nomify.models.core.Department
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.models.feed.Event
import uk.valledor.nomify.models.feed.EventLocation
import uk.valledor.nomify.models.feed.FeedContentItem
import uk.valledor.nomify.models.feed.Post
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.network.SessionData
import uk.valledor.nomify.utilities.DocumentManager
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.Params
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.Units
import uk.valledor.nomify.utilities.errorMessage
import uk.valledor.nomify.views.LargeImageButton
import uk.valledor.nomify.views.RecipientView

class PostDetailFragment : Fragment() {
    companion object {
        fun newInstance() = PostDetailFragment()
    }

    /**
     * Must be assigned before onStart runs, or the lateinit access throws. Every listener and
     * network callback reads and mutates this same instance, so edits made here reach whoever
     * handed it over.
     */
    lateinit var editingItem: FeedContentItem
    private var actionAdapter : ArrayAdapter<String>? = null
    /**
     * The order sets the spinner positions: index 0 is null ("No action"), and a selected position
     * is turned back into an action by indexing this list. Reordering it changes which action a
     * stored position means.
     */
    private val actions : List<Post.Action?> = listOf(null, Post.Action.AGREE, Post.Action.DONE, Post.Action.READ, Post.Action.INTERESTED, Post.Action.AVAILABLE)
    /**
     * The observer writes the location name into its label on every assignment, and null clears
     * the label. It calls requireView, so it may only be assigned while the view exists.
     */
    var selectedLocation: EventLocation? by Delegates.observable<EventLocation?>(null) { _, _, location ->
        requireView().findViewById<TextView>(R.id.textViewLocation).text = location?.name
    }
    /**
     * The pattern prints the full weekday name, a two-digit day, the full month name and a
     * four-digit year. Assigning null leaves the previous label text in place.
     */
    var date : LocalDate? by Delegates.observable<LocalDate?>(null) { _, _, date -> if (requireView().findViewById<TextView>(R.id.textViewDate) != null && date != null) { requireView().findViewById<TextView>(R.id.textViewDate).text = DateTimeFormat.forPattern("EEEE dd MMMM yyyy").print(date) } }
    /**
     * The time is shown in 24-hour form, so 9:05 pm is shown as "21:05". A null time leaves the
     * label unchanged.
     */
    var time : LocalTime? by Delegates.observable<LocalTime?>(null) { _, _, time -> if (requireView().findViewById<TextView>(R.id.textViewTime) != null && time != null) { requireView().findViewById<TextView>(R.id.textViewTime).text = DateTimeFormat.forPattern("HH:mm").print(time) } }

    private val isEvent: Boolean get() = this.editingItem is Event

    override fun onResume() {
        super.onResume()
        NomAnalytics.setScreenName(this, "PostDetailFragment")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_post_detail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.textViewCompany).setOnClickListener(hostClickListener)
        requireView().findViewById<TextView>(R.id.textViewPriority).setOnClickListener(priorityClickListener)
        requireView().findViewById<TextView>(R.id.textViewDate).setOnClickListener(dateClickListener)
        requireView().findViewById<TextView>(R.id.textViewTime).setOnClickListener(timeClickListener)
        requireView().findViewById<TextView>(R.id.textViewLocation).setOnClickListener(locationClickListener)
        requireView().findViewById<LargeImageButton>(R.id.buttonDepartments).setOnClickListener(recipientsClickListener)
        requireView().findViewById<LargeImageButton>(R.id.buttonUsers).setOnClickListener(usersClickListener)

        // Labels come from text() in the same order as actions, so spinner position i always
        // stands for actions[i].
        this.actionAdapter = ArrayAdapter( view.context, android.R.layout.simple_spinner_item, actions.map { this.text(it) })
        this.actionAdapter!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinnerAction).adapter = this.actionAdapter
    }

    override fun onStart() {
        super.onStart()
        // Assumes the host is a PostActivity; any other host makes this cast throw.
        val activity = activity as PostActivity
        // An id longer than two characters counts as an existing item, shown as "Save". Anything
        // shorter, such as an empty id, shows "Submit". submit uses the same test to choose
        // between put and post. The back action saves the view state first so the earlier fragment
        // receives the edits.
        val style = CustomBarConfig(
            title = "Details",
            backIcon = R.drawable.ic_arrow_left,
            rightText = if (editingItem.id.length > 2) "Save" else "Submit",
            rightListener = { prepareAndSubmit() },
            backListener = { updateEditingItemFromCurrentState(); activity.unwindToFirstFragment(editingItem) }
        )
        activity.setupBar(style)
        // Runs on every start, including a return from a presented picker fragment. For that
        // reason the listeners save the view state into editingItem before presenting anything, or
        // the edits would be overwritten here.
        this.edit(editingItem)
    }

    // Result of the place autocomplete screen opened by locationClickListener
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Params.LOCATION_REQUEST && resultCode == Activity.RESULT_OK) {
            // A null result intent returns without changing the selected location.
            val place = Autocomplete.getPlaceFromIntent(data ?: return)
            // A place without a name falls back to its address. The postcode comes from the
            // place's address components, or is blank when it has none.
            val name = place.name ?: place.address ?: "Unknown"
            // Latitude and longitude stay null when the place has no coordinates.
            selectedLocation = EventLocation(name, place.postcode ?: "", place.latLng?.latitude, place.latLng?.longitude)
        }
    }


    private fun edit(item: FeedContentItem) {
        requireView().findViewById<TextView>(R.id.textViewSenderLabel).text = if (isEvent) "Who's hosting this event?" else "Post as your company?"
        requireView().findViewById<TextView>(R.id.textViewCompany).text = SessionData.company?.name ?: "The Company"

        requireView().findViewById<ConstraintLayout>(R.id.layoutPost).visibility = if (isEvent) View.GONE else View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.layoutEvent).visibility = if (isEvent) View.VISIBLE else View.GONE

        requireView().findViewById<AppCompatCheckBox>(R.id.checkboxCompany).isChecked = item.isFromCompany
        requireView().findViewById<AppCompatCheckBox>(R.id.checkBoxPriority).isChecked = (item  as? Post)?.isPriority ?: false

        // For a Post these three assignments are null. The date and time observers ignore null, so
        // those labels keep whatever they showed before.
        this.selectedLocation = (item as? Event)?.location
        this.date = (item as? Event)?.date?.eventDate?.toLocalDate()
        this.time = (item as? Event)?.date?.eventDate?.toLocalTime()

        // A Post with no action, and every Event, gives null here, which matches index 0 ("No
        // action").
        val i = actions.indexOf((item as? Post)?.action)
        requireView().findViewById<Spinner>(R.id.spinnerAction).setSelection(i)
        // The action can be changed only while the post has no action yet or has an empty id. For
        // an Event the first test is already true, so the cast to Post is never reached.
        requireView().findViewById<Spinner>(R.id.spinnerAction).isEnabled = (item as? Post)?.action == null || (item as Post).id.isEmpty()
        // A locked spinner is drawn at half opacity.
        requireView().findViewById<Spinner>(R.id.spinnerAction).alpha = if (requireView().findViewById<Spinner>(R.id.spinnerAction).isEnabled) 1f else 0.5f
        this.displayRecipients()
    }

    private fun prepareAndSubmit() {
        // validate shows its own message, so a failed check just stops here.
        if (!this.validate()) return

        // With 1 upload the title reads "1 Document Uploading"; with 3 it reads "3 Documents
        // Uploading", and the message uses "uploads".
        if (DocumentManager.uploadingDocuments.isNotEmpty()) {
            val count = DocumentManager.uploadingDocuments.count()
            val s = if (count == 1) "" else "s"
            val dialog = AlertDialog.Builder(this.context ?: return)
            dialog.setTitle("$count Document${s} Uploading")
            dialog.setMessage("Would you like to save this ${if (isEvent) "event" else "post"} without them or wait for the upload$s to complete?")
            // "Wait" only closes the dialog, so the user has to tap Save or Submit again later.
            // "Continue" submits right away without the documents still uploading.
            dialog.setPositiveButton("Wait") { _, _ ->  }
            dialog.setNegativeButton("Continue") { _, _ -> submit() }
            dialog.create().show()
        } else submit()
    }

    /**
     * Shows progress, copies the views into editingItem, then updates (put) or creates (post)
     * using the same id-length test as the bar. Success goes to finish with isNew set only for
     * creation. On failure progress is hidden and the server error is shown, or a generic message
     * if there is none.
     */
    private fun submit() {
        requireView().findViewById<MaterialProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        this.updateEditingItemFromCurrentState()
        if (editingItem.id.length > 2) {
            val item = editingItem
            if (item is Post) {
                Network.posts.put(item) {
                    val (post, error) = this
                    if (post != null) finish(post, false) else {
                        // Uses view? because the response can arrive after the fragment's view has
                        // been destroyed.
                        view?.findViewById<MaterialProgressBar>(R.id.progressBar)?.visibility = View.GONE
                        Snack.show(view, error ?: errorMessage("update", "post"))
                    }
                }
            } else if (item is Event) {
                // Unlike the post callbacks, which destructure their lambda receiver, the event
                // callbacks take the result as the lambda parameter.
                Network.events.put(item) {
                    val (event, error) = it
                    if (event != null) finish(event, false) else {
                        view?.findViewById<MaterialProgressBar>(R.id.progressBar)?.visibility = View.GONE
                        Snack.show(view, error ?: errorMessage("update", "event"))
                    }
                }
            }
        } else {
            val item = editingItem
            if (item is Post) {
                Network.posts.post(item) {
                    val (post, error) = this
                    if (post != null) finish(post, true) else {
                        view?.findViewById<MaterialProgressBar>(R.id.progressBar)?.visibility = View.GONE
                        Snack.show(view, error ?: errorMessage("create", "post"))
                    }
                }
            } else if (item is Event) {
                Network.events.post(item) {
                    val (event, error) = it
                    if (event != null) finish(event, true) else {
                        view?.findViewById<MaterialProgressBar>(R.id.progressBar)?.visibility = View.GONE
                        Snack.show(view, error ?: errorMessage("create", "event"))
                    }
                }
            }
        }
    }

    /**
     * An Event must have a location other than NONE, plus a date and a time. The messages are
     * joined with newlines and the trailing one is trimmed. For example, a missing date and time
     * give "Please select a date.\nPlease select a time." Posts always pass, and any other item
     * type fails without a message.
     */
    private fun validate(): Boolean {
        val item = editingItem
        when (item) {
            is Event -> {
                var message = ""
                if (this.selectedLocation == null || this.selectedLocation == EventLocation.NONE) message += "Please select a location.\n"
                if (this.date == null) message += "Please select a date.\n"
                if (this.time == null) message += "Please select a time.\n"
                message = message.trim()
                if (message.length > 0) Snack.show(view, message)
                Log.i("@PostDetailFragment", "validating event message: $message, isEmpty: ${message.isEmpty()}, location: $selectedLocation")
                return message.isEmpty()
            }
            is Post -> {
                return true
            }
            else -> {
                return false
            }
        }
    }

    /**
     * Without a view nothing is copied. The company flag applies to both item types. A Post takes
     * its priority and the action at the spinner position. An Event stores NONE when no location
     * was picked, and its eventDate changes only when both a date and a time are set. A 14:30 time
     * gives 14:30 with zero seconds, in the default time zone.
     */
    private fun updateEditingItemFromCurrentState() {
        if (view == null) return
        editingItem.isFromCompany = requireView().findViewById<AppCompatCheckBox>(R.id.checkboxCompany).isChecked
        val item = editingItem
        if (item is Post) {
            item.isPriority = requireView().findViewById<AppCompatCheckBox>(R.id.checkBoxPriority).isChecked
            item.action = actions[requireView().findViewById<Spinner>(R.id.spinnerAction).selectedItemPosition]
        } else if (item is Event) {
            item.location = selectedLocation ?: EventLocation.NONE
            val d = date
            val t = time
            if (d != null && t != null) item.date.eventDate = DateTime(d.year, d.monthOfYear, d.dayOfMonth, t.hourOfDay, t.minuteOfHour)
        }
    }

    private fun finish(item: FeedContentItem, isNew: Boolean) {
        // A copy of the pending documents is taken so the same list can be appended to the item
        // after linking succeeds.
        val docs = DocumentManager.unlinkedDocuments.map { it }
        if (docs.isNotEmpty()) {
            // On success the linked documents are appended to the item and finish runs again,
            // which reads unlinkedDocuments afresh. On failure progress is hidden, an error is
            // shown and the activity stays open.
            DocumentManager.linkDocuments(item.id) { response ->
                view?.findViewById<MaterialProgressBar>(R.id.progressBar)?.visibility = View.GONE
                if (response.isSuccess) {
                    val docsArray = item.documents?.toMutableList() ?: mutableListOf()
                    docsArray.addAll(docs)
                    item.documents = docsArray.toMutableList()
                    finish(item, isNew)
                } else Snack.show(view, response.error ?: errorMessage("link", "documents"))
            }
            return
        }
        view?.findViewById<MaterialProgressBar>(R.id.progressBar)?.visibility = View.GONE
        Log.i("@PostDetailFragment", "Passing object back via intent, documents: ${item.documents}")
        val intent = Intent()
        // The item is stored as CBOR bytes under "post" or "event", so the receiver must decode
        // with the matching type and key.
        if (item is Post) intent.putExtra("post", Cbor.encodeToByteArray<Post>(item)) else if (item is Event) intent.putExtra("event", Cbor.encodeToByteArray<Event>(item))
        // Only newly created items are logged as creations.
        if (isNew) NomAnalytics.logCreate(context, item)
        activity?.setResult(Params.SUCCESS, intent)
        activity?.finish()
    }

    /**
     * null, and any action without a branch here, is labelled "No action".
     */
    private fun text(action: Post.Action?): String = when (action) {
        Post.Action.AGREE -> "Agree"
        Post.Action.DONE -> "Mark as Done"
        Post.Action.READ -> "Mark as Read"
        Post.Action.INTERESTED -> "Interested"
        Post.Action.AVAILABLE -> "Availability"
        else -> "No action"
    }

    /**
     * Rebuilds the recipient list from editingItem: users first, then departments, and tapping a
     * row removes that recipient. Button badges show the counts, and an empty list gets a 60dp
     * placeholder text. It returns quietly when the view or context is gone, because the picker
     * callbacks can call it late.
     */
    internal fun displayRecipients() {
        if (this.view?.findViewById<LinearLayout>(R.id.layoutRecipients) == null) return
        val ctx = this.context ?: return
        this.requireView().findViewById<LinearLayout>(R.id.layoutRecipients).removeAllViews()

        this.editingItem.uploadingUsers?.forEach {
            val recipientView = RecipientView(ctx)
            recipientView.display(it)
            recipientView.setOnClickListener { _ -> remove(it) }
            requireView().findViewById<LinearLayout>(R.id.layoutRecipients).addView(recipientView)
        }

        this.editingItem.uploadingDepartments?.forEach {
            val recipientView = RecipientView(ctx)
            recipientView.display(it)
            recipientView.setOnClickListener { _ -> remove(it) }
            requireView().findViewById<LinearLayout>(R.id.layoutRecipients).addView(recipientView)
        }

        requireView().findViewById<LargeImageButton>(R.id.buttonDepartments).badgeCount = this.editingItem.uploadingDepartments?.count() ?: 0
        requireView().findViewById<LargeImageButton>(R.id.buttonUsers).badgeCount = this.editingItem.uploadingUsers?.count() ?: 0

        if (requireView().findViewById<LinearLayout>(R.id.layoutRecipients).childCount == 0) {
            val textView = View.inflate(ctx, R.layout.default_recipient_text_view, null) as TextView
            textView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Units.convertDpToPixel(60, ctx))
            textView.text = if (isEvent) "Everyone will be able to see this event." else "Everyone will be able to see this post."
            requireView().findViewById<LinearLayout>(R.id.layoutRecipients).addView(textView)
        }
    }

    private fun remove(recipient: Department) {
        // Removes every entry whose id matches, and a null list stays null. The view is refreshed
        // afterwards so the row and badge disappear.
        this.editingItem.uploadingDepartments = this.editingItem.uploadingDepartments?.toMutableList()?.apply { removeAll { it.id == recipient.id } }
        this.displayRecipients()
    }

    private fun remove(recipient: User) {
        this.editingItem.uploadingUsers = this.editingItem.uploadingUsers?.toMutableList()?.apply { removeAll { it.id == recipient.id } }
        this.displayRecipients()
    }



    /**
     * Tapping the label toggles the checkbox beside it.
     */
    private val priorityClickListener = View.OnClickListener { requireView().findViewById<AppCompatCheckBox>(R.id.checkBoxPriority).toggle() }
    private val hostClickListener = View.OnClickListener { requireView().findViewById<AppCompatCheckBox>(R.id.checkboxCompany).toggle() }

    /**
     * Saves the view state first, because onStart reruns edit when this fragment returns. The
     * picker starts with the current departments selected, and its listener replaces the whole
     * list.
     */
    private val recipientsClickListener = View.OnClickListener {
        this.updateEditingItemFromCurrentState()
        val fragment = PostDepartmentsFragment.newInstance()

        fragment.selectionChangeListener = {
            this.editingItem.uploadingDepartments = it.toMutableList()
            this.displayRecipients()
        }
        if (this.editingItem.uploadingDepartments != null) fragment.selectedDepartments.addAll(this.editingItem.uploadingDepartments!!)
        (this@PostDetailFragment.activity as BaseFragmentActivity).presentFragment(fragment)
    }

    private val usersClickListener = View.OnClickListener {
        updateEditingItemFromCurrentState()
        val fragment = PeopleFragment.newInstance()
        fragment.title = "Select People"
        fragment.contactButtonsEnabled = false
        fragment.isMultipleSelectionEnabled = true
        fragment.selectionChangeListener = {
            editingItem.uploadingUsers = it.toMutableList()
            displayRecipients()
        }
        // Preselects the current users; the selection listener replaces the list rather than
        // merging into it.
        if (this.editingItem.uploadingUsers != null) fragment.selectedUsers.addAll(this.editingItem.uploadingUsers!!)
        Log.i("@PostDetailFragment", "userClickListener fragment: $fragment, activity: ${this@PostDetailFragment.activity}")
        (this@PostDetailFragment.activity as BaseFragmentActivity).presentFragment(fragment)
    }

    private val dateClickListener = View.OnClickListener {
        val ctx = this.context ?: return@OnClickListener
        val initialDate = this.date ?: LocalDate()
        // The picker counts months from 0 and Joda counts from 1, hence the -1 and +1. For
        // example, picker month 0 becomes January (1). With no date set, the dialog opens on
        // today.
        val dialog = DatePickerDialog(ctx, R.style.AlertDialogTheme, { _, year, month, day -> this.date = LocalDate(year, month + 1, day) }, initialDate.year, initialDate.monthOfYear - 1, initialDate.dayOfMonth)
        dialog.show()
    }

    private val timeClickListener = View.OnClickListener {
        val initialTime = this.time ?: LocalTime()
        // Opens on the current time when none is set; the final true asks for a 24-hour clock.
        val dialog = TimePickerDialog(this.activity, R.style.AlertDialogTheme, { _, hour, minute -> this.time = LocalTime(hour, minute) }, initialTime.hourOfDay, initialTime.minuteOfHour,true)
        dialog.show()
    }

    private val locationClickListener = View.OnClickListener {
        updateEditingItemFromCurrentState()
        // Address components are requested so onActivityResult can read a postcode. The result
        // comes back there under LOCATION_REQUEST.
        val fields = listOf(Place.Field.ADDRESS, Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS_COMPONENTS)
        val intent = Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields).build(this.requireContext())
        startActivityForResult(intent, Params.LOCATION_REQUEST)
    }
}
