/*
 * Drives the first step of creating or editing a feed item, which can be a post or an event, with
 * a title, a message, an optional picture and attached documents. onViewCreated wires the
 * listeners, applies the user's create permissions through handleConfig, and then fills the form
 * from editingItem via edit. The event checkbox picks between post and event, and configureView
 * keeps the prompt labels in step with it. Picker results arrive in onActivityResult: a picked
 * image is shown and kept in image, and a picked document is uploaded through DocumentManager with
 * its own progress button. Next validates the form, folds the view state into editingItem and
 * passes that item to the hosting PostActivity.
 */
package uk.valledor.nomify.fragments.home

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import uk.valledor.nomify.R
import uk.valledor.nomify.activities.PostActivity
import uk.valledor.nomify.extensions.setupBar
import uk.valledor.nomify.models.feed.Document
import uk.valledor.nomify.models.feed.DocumentProgress
import uk.valledor.nomify.models.feed.Event
import uk.valledor.nomify.models.feed.FeedContentItem
import uk.valledor.nomify.models.feed.Post
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.utilities.BaseDocumentManager
import uk.valledor.nomify.utilities.BitmapLoader
import uk.valledor.nomify.utilities.DocumentManager
import uk.valledor.nomify.utilities.FeedPermissionsHelper
import uk.valledor.nomify.utilities.MenuHelper
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.Params
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.TextValidator
import uk.valledor.nomify.utilities.Units
import uk.valledor.nomify.views.DocumentButton
import uk.valledor.nomify.views.LargeImageButton

class PostFragment : Fragment() {

    /**
     * The item being edited, or null in create mode. It is read in onViewCreated and onStart, so
     * it must be set before those run. On Next it is replaced by a new Event or Post when the
     * checkbox disagrees with its type.
     */
    var editingItem: FeedContentItem? = null

    /**
     * The bitmap from the picker or from the item's uploadingImage. Next copies it into the item's
     * uploadingImage, and removing the image sets it back to null.
     */
    var image: Bitmap? = null

    companion object {
        /**
         * Returns a fragment with editingItem left null, which means create mode.
         */
        fun newInstance(): PostFragment {
            return PostFragment()
        }
    }

    override fun onResume() {
        super.onResume()
        NomAnalytics.setScreenName(this, "PostFragment")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_post, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<LargeImageButton>(R.id.buttonImage)
            .setOnClickListener(imageClickListener)
        requireView().findViewById<AppCompatImageButton>(R.id.buttonRemoveImage)
            .setOnClickListener(removeImageClickListener)
        requireView().findViewById<TextView>(R.id.textViewEvent).setOnClickListener(eventClickListener)
        requireView().findViewById<AppCompatCheckBox>(R.id.checkboxEvent).setOnCheckedChangeListener(checkboxListener)
        requireView().findViewById<LargeImageButton>(R.id.buttonDocument).setOnClickListener(documentListener)

        // handleConfig runs before edit so that, in create mode, edit reads the checkbox value
        // handleConfig may have fixed. edit still runs even when handleConfig has finished the
        // activity.
        handleConfig()

        edit(editingItem)
    }

    override fun onStart() {
        super.onStart()

        // The cast assumes the host is a PostActivity and throws otherwise.
        val host = (this.activity as PostActivity)

        // The title follows editingItem's type at start time. For example, a null item gives
        // "Create".
        val title = when(editingItem) {
            is Post -> "Edit Post"
            is Event -> "Edit Event"
            else -> "Create"
        }

        // Close finishes the host with its exit transition, and Next runs next().
        val barConfig = CustomBarConfig(
            title = title,
            leftIcon = R.drawable.ic_modal_close,
            leftListener = { host.supportFinishAfterTransition() },
            rightListener = { next() },
            rightText = "Next",
        )

        host.setupBar(barConfig)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Here only an intent with a URI and a live context matter. Without them the current image
        // stays as it is, and with them the bitmap is both shown and stored.
        if (requestCode == Params.IMAGE_REQUEST) {
            if (data != null) {
                val uri = data.data ?: return
                val context = context ?: return
                val bitmap = BitmapLoader.from(uri, context)

                showImage(bitmap)
                this.image = bitmap
            }
        } else if (requestCode == Params.REQUEST_SELECT_DOCUMENT) { // add document result
            // Documents are uploaded only when the picker reports RESULT_OK.
            if (resultCode == Activity.RESULT_OK) {
                data?.data?.let { addAndUploadDocument(it) }
            }
        }

    }

    private fun edit(item: FeedContentItem?) {
        // The list is rebuilt in this order: the shared unlinked documents, then the shared
        // in-progress uploads, then the item's own documents.
        clearDocuments()
        displayDocuments(DocumentManager.unlinkedDocuments)
        displayInProgressUploads(DocumentManager.uploadingDocuments)

        // In create mode the checkbox decides; otherwise the item's type does. For example, a null
        // item with the box ticked gives the event labels.
        val isEvent = if (item == null) requireView().findViewById<AppCompatCheckBox>(R.id.checkboxEvent).isChecked else item is Event

        configureView(isEvent)

        // With no item this is create mode: only the shared unlinked and uploading documents and
        // the labels for the type the checkbox holds are set.
        item ?: return

        item.documents?.let {
            displayDocuments(documents = it)
        }

        // Setting isChecked fires checkboxListener, which reruns configureView with the same
        // value.
        requireView().findViewById<AppCompatCheckBox>(R.id.checkboxEvent).isChecked = isEvent

        // A pending uploadingImage wins over the item's image reference. A picture Picasso loads
        // is only displayed and never stored in image, so Next copies whatever image already held.
        if (item.uploadingImage != null) {
            showImage(item.uploadingImage)
            image = item.uploadingImage
        } else {
            Picasso.get().load(item.image).into(object: Target {
                override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom?) {
                    // The picture may arrive after the user has gone on to the next step.
                    if (view != null) showImage(bitmap)
                }
                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {}
                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
            })
        }
        requireView().findViewById<EditText>(R.id.editTextSubject).setText(item.title)
        requireView().findViewById<EditText>(R.id.editTextMessage).setText(item.body)

        // Ids longer than two characters count as existing items, whose type can't be switched.
        // For example, "ab" keeps the checkbox visible and "abc" hides it.
        val editExisting = item.id.length > 2
        val visibility = if (editExisting) View.GONE else View.VISIBLE
        requireView().findViewById<AppCompatCheckBox>(R.id.checkboxEvent).visibility = visibility
        requireView().findViewById<TextView>(R.id.textViewEvent).visibility = visibility
    }


    /**
     * If both kinds are allowed, the checkbox is left to the user. If neither is allowed, the
     * activity is closed. If exactly one is allowed, the labels and the checkbox are fixed to it
     * and the choice is hidden. For example, posts-only leaves the box unchecked with the post
     * prompts.
     */
    private fun handleConfig() {
        val canCreateEvent = FeedPermissionsHelper.canCreateEvent()
        val canCreatePost = FeedPermissionsHelper.canCreatePost()

        if (canCreateEvent && canCreatePost) return

        if (!canCreateEvent && !canCreatePost) {
            this.activity?.finish()
            return
        }

        configureView(canCreateEvent)

        val checkbox = requireView().findViewById<AppCompatCheckBox>(R.id.checkboxEvent)
        checkbox.isChecked = canCreateEvent
        checkbox.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.textViewEvent).visibility = View.GONE
    }

    /**
     * Only the two prompt labels change; the fields and the checkbox stay as they are.
     */
    private fun configureView(isEvent: Boolean) {
        if (isEvent) {
            requireView().findViewById<TextView>(R.id.textViewName).text = "Give your event a name"
            requireView().findViewById<TextView>(R.id.textViewDetails).text = "Tell us more about your event"
        } else {
            requireView().findViewById<TextView>(R.id.textViewName).text = "Give your post a title"
            requireView().findViewById<TextView>(R.id.textViewDetails).text = "Go into a bit more detail"
        }
    }

    /**
     * Opens a GET_CONTENT chooser for images, whose result comes back under IMAGE_REQUEST. If no
     * app can handle it, a snackbar is shown instead of crashing.
     */
    private val imageClickListener = View.OnClickListener {
        val photoPickerIntent = Intent()
        photoPickerIntent.type = "image/*"
        photoPickerIntent.action = Intent.ACTION_GET_CONTENT
        try {
            startActivityForResult(Intent.createChooser(photoPickerIntent,"Select Image"), Params.IMAGE_REQUEST)
        } catch (e: ActivityNotFoundException) {
            Log.w("@PostFragment", "Cannot open image selection activity", e)
            Snack.show(view, "No image selection app found")
        }
    }

    /**
     * Clears the preview, the local bitmap and the item's image reference, so that Next carries no
     * picture forward.
     */
    private val removeImageClickListener = View.OnClickListener {
        showImage(null)
        image = null
        this.editingItem?.image = null
    }

    private val eventClickListener = View.OnClickListener {
        // Toggling fires checkboxListener, so tapping the label also swaps the prompts.
        requireView().findViewById<AppCompatCheckBox>(R.id.checkboxEvent).toggle()
    }

    private val checkboxListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
        configureView(isChecked)
    }

    /**
     * A null bitmap hides the whole image area, but the ImageView keeps its last bitmap.
     */
    private fun showImage(bitmap: Bitmap?) {
        if (bitmap != null) {
            requireView().findViewById<ImageView>(R.id.imageViewAttached).setImageBitmap(bitmap)
            requireView().findViewById<ConstraintLayout>(R.id.imageLayout).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.imageLayout).visibility = View.GONE
        }
    }

    private fun validate(): Boolean {
        // Only the subject is checked; an empty message passes. The error text follows the
        // checkbox.
        if (!TextValidator(2).check(requireView().findViewById(R.id.editTextSubject))) {
            val isEvent = requireView().findViewById<AppCompatCheckBox>(R.id.checkboxEvent).isChecked
            Snack.show(view, if (isEvent) "Please enter an event name." else "Please enter a post title.")
            return false
        }

        return true
    }

    /**
     * Creates an empty Event or Post when nothing is being edited, and converts the item when the
     * checkbox disagrees with its type. For example, editing a Post with the box ticked yields
     * Event.makeFromPost. The title, body and image are then written into editingItem itself, so
     * returning to this screen shows the edits.
     */
    private fun updateEditingItemFromCurrentState(): FeedContentItem {
        if (editingItem == null) {
            editingItem = if (requireView().findViewById<AppCompatCheckBox>(R.id.checkboxEvent).isChecked) {
                Event.makeEmpty()
            } else {
                Post.makeEmpty()
            }
        } else {
            if (requireView().findViewById<AppCompatCheckBox>(R.id.checkboxEvent).isChecked && editingItem is Post) {
                editingItem = Event.makeFromPost(editingItem as Post)
            } else if (!requireView().findViewById<AppCompatCheckBox>(R.id.checkboxEvent).isChecked && editingItem is Event) {
                editingItem = Post.makeFromEvent(editingItem as Event)
            }
        }

        val item = editingItem!!

        item.title = requireView().findViewById<EditText>(R.id.editTextSubject).text.toString()
        item.body = requireView().findViewById<EditText>(R.id.editTextMessage).text.toString()
        item.uploadingImage = image

        return item
    }

    private fun next() {
        // Invalid input stops here, before editingItem is touched.
        if (!validate()) return

        val item = updateEditingItemFromCurrentState()
        (this.activity as PostActivity).showDetailFragment(item)
    }

    // START Document Functions

    private val documentListener = View.OnClickListener {
        // Lets the user pick an openable file of any type, with read and write URI grants
        // requested. The result comes back under REQUEST_SELECT_DOCUMENT.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
        }

        try {
            startActivityForResult(intent, Params.REQUEST_SELECT_DOCUMENT)
        } catch (e: ActivityNotFoundException) {
            Log.w("@PostFragment", "Cannot open document selection activity", e)
            Snack.show(view, "No document selection app found")
        }
    }

    /**
     * Shows a popup on the button's action icon whose only entry removes the document.
     */
    internal fun documentTapped(document: Document, button: DocumentButton) {
        val menu = mutableListOf("Remove Document")

        MenuHelper.showPopup(button.imageViewAction, menu) { title, position ->
            if (title == "Remove Document") {
                remove(document, button)
            }
        }
    }

    /**
     * While DocumentManager works, the button shows indefinite progress and is disabled. The id
     * passed is null in create mode.
     */
    internal fun remove(document: Document, button: DocumentButton) {
        Log.i("@PostFragment", "removeDocument, id: ${document.id}")
        button.setProgress(DocumentProgress.InProgressIndefinite)
        button.isEnabled = false

        DocumentManager.remove(document, this.editingItem?.id) {
            if (it.isSuccess) {
                // view may be gone by the time the callback runs, and then nothing is removed.
                view?.findViewById<LinearLayout>(R.id.documentLayout)?.removeView(button)
            } else {
                // On failure the button shows an error and is re-enabled so the user can retry.
                button.setProgress(DocumentProgress.Error)
                button.isEnabled = true
            }
        }
    }

    /**
     * The button appears at once at zero progress, and each upload callback updates it. No tap
     * handler is set until the Uploaded state, when the button switches to the server's document
     * and gains the remove menu.
     */
    private fun addAndUploadDocument(uri: Uri) {
        val context = this.context ?: return
        val document = DocumentManager.generateDocument(uri, context)
        val button = addButton(document, context)

        button.setProgress(DocumentProgress.InProgress(0.0f))

        DocumentManager.upload(uri, document.name, context) { progress ->
            button.setProgress(progress)

            if (progress is DocumentProgress.Uploaded) {
                button.display(progress.document)
                button.setOnClickListener { documentTapped(progress.document, button) }
            }
        }
    }

    /**
     * These documents are already uploaded, so they start in the Uploaded state with the remove
     * menu attached.
     */
    private fun displayDocuments(documents: List<Document>) {
        val context = this.context ?: return

        documents.forEach { document ->
            val button = addButton(document, context)
            button.setProgress(DocumentProgress.Uploaded(document))
            button.setOnClickListener { documentTapped(document, button) }
        }
    }

    /**
     * Each upload is shown with a document generated from its URI and follows progress through
     * subscribeToUploadProgress. Its tap handler is set at once using that generated document.
     */
    private fun displayInProgressUploads(uploads: List<BaseDocumentManager.Upload>) {
        val context = this.context ?: return

        uploads.forEach {
            val document = DocumentManager.generateDocument(it.uri, context)
            val button = addButton(document, context)

            button.setProgress(DocumentProgress.InProgress(0.0f))

            button.setOnClickListener { documentTapped(document, button) }

            DocumentManager.subscribeToUploadProgress(it) {
                button.setProgress(it)

                if (it is DocumentProgress.Uploaded) {
                    button.display(it.document)
                }
            }
        }
    }

    /**
     * Empties the document list so edit starts from a blank list.
     */
    private fun clearDocuments() {
        requireView().findViewById<LinearLayout>(R.id.documentLayout).removeAllViews()
    }

    /**
     * Appends a full-width button with a 10dp bottom margin, converted to pixels, so buttons stack
     * in the order they are added.
     */
    private fun addButton(document: Document, context: Context): DocumentButton {
        val button = DocumentButton(context)
        button.display(document)

        val params = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        params.bottomMargin = Units.convertDpToPixel(10, context)

        requireView().findViewById<LinearLayout>(R.id.documentLayout).addView(button, params)

        return button
    }

    // End Document Functions
}
