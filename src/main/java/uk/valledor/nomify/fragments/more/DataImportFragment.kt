/*
 * Lets the user pick a users or holidays file, upload it through ImportDocumentManager and then
 * confirm it so the imports are processed. The fragment keeps at most one DocumentButton and one
 * explanation TextView in documentLayout, because each add removes the previous one, and it hides
 * the two pick buttons in layoutButtons while a document is shown. Upload progress callbacks end
 * in displayUploaded, which records the document that confirm and remove then act on. onStart
 * restores the screen from the held document first, then from the manager's first unlinked
 * document, then from its first upload still in progress.
 */
package uk.valledor.nomify.fragments.more

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import kotlinx.android.synthetic.main.fragment_data_import.view.*
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.models.feed.Document
import uk.valledor.nomify.models.feed.DocumentProgress
import uk.valledor.nomify.models.feed.ImportSummary
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.utilities.BaseDocumentManager
import uk.valledor.nomify.utilities.DocumentManager
import uk.valledor.nomify.utilities.ImportDocumentManager
import uk.valledor.nomify.utilities.MenuHelper
import uk.valledor.nomify.utilities.Params
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.Units
import uk.valledor.nomify.utilities.errorMessage
import uk.valledor.nomify.views.DocumentButton

class DataImportFragment : BaseFragment() {

    companion object {
        fun newInstance(): DataImportFragment {
            return DataImportFragment()
        }
    }

    /**
     * docButton and textViewExplanation refer to children of the current view and are cleared in
     * onDestroyView, while document outlives the view so onStart can show it again.
     */
    private var docButton: DocumentButton? = null
    private var textViewExplanation: TextView? = null
    private var document: Document? = null

    /**
     * With no held document only a snackbar is shown. The progress bar is looked up again through
     * the nullable view in the callback, since the view may be gone when processing finishes; on
     * success removeDocument resets the screen.
     */
    private fun onConfirmClick(view: View) {
        document?.let { doc ->
            requireView().findViewById<MaterialProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            ImportDocumentManager.processDocument(doc.id) { result ->
                this.view?.findViewById<MaterialProgressBar>(R.id.progressBar)?.visibility = View.GONE
                if (result.isSuccess) {
                    Snack.show(this.view, "Imports Processed")
                    removeDocument()
                } else {
                    Snack.show(this.view, result.error ?: errorMessage("process", "imports"))
                }
            }
        } ?: run {
            Snack.show(this.view, "Please upload a document before confirming")
        }
    }

    private val confirmListener = View.OnClickListener { onConfirmClick(it) }
    /**
     * Both pick buttons share this listener, and onDocumentClick tells them apart by comparing the
     * tapped view.
     */
    private val documentListener = View.OnClickListener { onDocumentClick(it) }

    // Declared after the listeners so that confirmListener is already set when the bar config is built
    override val barConfig =
        CustomBarConfig(
            title = "Import Data",
            leftIcon = R.drawable.ic_arrow_left,
            rightText = "Confirm",
            leftListener = View.OnClickListener { onBarLeftClick(it) },
            rightListener = confirmListener
        )

    /**
     * Opens the system picker for any MIME type. The request code is REQUEST_SELECT_USERS only
     * when the tapped view is buttonUsers and holidays for anything else; onActivityResult maps it
     * back to an upload type. If no app can handle the intent, it is logged and reported in a
     * snackbar.
     */
    private fun onDocumentClick(view: View) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
        }
        try {
            startActivityForResult(intent, if (view == requireView().buttonUsers) Params.REQUEST_SELECT_USERS else Params.REQUEST_SELECT_HOLIDAYS)
        } catch (e: ActivityNotFoundException) {
            Log.w("@DataImportFragment", "Cannot open document selection activity", e)
            Snack.show(this.view, "No document selection app found")
        }
    }

    private fun onBarLeftClick(view: View) {
        baseActivity?.unwindFragment()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for one of the two pick codes that carries a URI starts an upload, so
        // a cancelled pick does nothing.
        if ((requestCode == Params.REQUEST_SELECT_USERS || requestCode == Params.REQUEST_SELECT_HOLIDAYS) && resultCode == Activity.RESULT_OK) {
            data?.data?.let { uri ->
                addAndUploadDocument(uri, if (requestCode == Params.REQUEST_SELECT_USERS) BaseDocumentManager.UploadType.USERS else BaseDocumentManager.UploadType.HOLIDAYS)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_data_import, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().buttonUsers.setOnClickListener(documentListener)
        requireView().buttonHolidays.setOnClickListener(documentListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        docButton = null
        textViewExplanation = null
    }

    override fun onStart() {
        super.onStart()

        // Confirm stays hidden until a document exists, because confirming needs one.
        customBar?.buttonRight?.visibility = if (document == null) View.INVISIBLE else View.VISIBLE

        document?.let {
            displayUploaded(it)
        } ?: run {
            // An unlinked document found here is adopted as the held one. With none, the first
            // ongoing upload is shown and followed to completion instead.
            ImportDocumentManager.unlinkedDocuments.firstOrNull()?.let { doc ->
                displayUploaded(doc)
                document = doc
            } ?: run {
                ImportDocumentManager.uploadingDocuments.firstOrNull()?.let {
                    displayInProgressUpload(it)
                }
            }
        }
    }

    /**
     * A URI that is already uploading is ignored, so picking the same file twice starts one
     * upload. The new button starts at 0 progress and the pick buttons are hidden. Every progress
     * update goes to the button, and the Uploaded state passes the resulting document to
     * displayUploaded.
     */
    private fun addAndUploadDocument(uri: Uri, type: BaseDocumentManager.UploadType) {
        if (ImportDocumentManager.uploadingDocuments.any { it.uri == uri }) return

        val context = context ?: return
        val document = DocumentManager.generateDocument(uri, context)
        val button = addButton(document, context)
        button.setProgress(DocumentProgress.InProgress(0f))
        requireView().layoutButtons.visibility = View.GONE
        ImportDocumentManager.upload(uri, document.name, context, type) {
            button.setProgress(it)
            if (it is DocumentProgress.Uploaded) {
                displayUploaded(it.document)
            }
        }
    }

    /**
     * Any earlier button is removed first, so only one is ever shown. A tap uses the button's
     * current document and falls back to the one it was built with. The 20 dp top margin is
     * converted to pixels for this context.
     */
    private fun addButton(document: Document, context: Context): DocumentButton {
        docButton?.let {
            requireView().documentLayout.removeView(it)
        }
        val button = DocumentButton(context).apply {
            display(document)
            setOnClickListener {
                documentTapped(this.document ?: document, this)
            }
        }
        val params = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = Units.convertDpToPixel(20, context)
        }
        requireView().documentLayout.addView(button, params)
        docButton = button
        return button
    }

    /**
     * Shows the import summary message as centred text under the button, replacing any earlier
     * explanation.
     */
    private fun addExplanation(summary: ImportSummary, context: Context) {
        textViewExplanation?.let {
            requireView().documentLayout.removeView(it)
        }
        val textView = TextView(context).apply {
            text = summary.message
            textAlignment = View.TEXT_ALIGNMENT_CENTER
            typeface = ResourcesCompat.getFont(context, R.font.nunito_sans_light)
            setTextColor(context.getThemeColor(R.attr.textDark))
        }
        val params = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = Units.convertDpToPixel(20, context)
        }
        requireView().documentLayout.addView(textView, params)
        textViewExplanation = textView
    }

    internal fun displayUploaded(document: Document) {
        Log.i("@DataImportFrag", "displayUploaded $document, button: ${docButton}")
        // With the view gone the document is only held, and onStart shows it when the view is back.
        if (view == null) { this.document = document; return }
        val context = context
        // A button is created only when none exists, for example when restoring from onStart.
        // During an upload, the button made by addAndUploadDocument is reused.
        if (docButton == null && context != null) {
            addButton(document, context)
        }
        requireView().layoutButtons.visibility = View.GONE
        docButton?.setProgress(DocumentProgress.Uploaded(document))
        docButton?.display(document)
        customBar?.buttonRight?.visibility = View.VISIBLE
        this.document = document
        // The explanation appears only when the document carries an import summary and a context
        // is available.
        document.importSummary?.let {
            if (context != null) {
                addExplanation(it, context)
            }
        }
    }

    /**
     * Rebuilds a button for an upload started before this view existed. It shows 0 progress until
     * the first update arrives from the manager's subscription, then follows the same path as a
     * new upload.
     */
    private fun displayInProgressUpload(upload: BaseDocumentManager.Upload) {
        val context = context ?: return
        val document = ImportDocumentManager.generateDocument(upload.uri, context)
        val button = addButton(document, context)
        button.display(document)
        button.setProgress(DocumentProgress.InProgress(0f))
        ImportDocumentManager.subscribeToUploadProgress(upload) {
            button.setProgress(it)
            if (it is DocumentProgress.Uploaded) {
                displayUploaded(it.document)
            }
        }
    }

    /**
     * The popup anchors on the button's action icon and offers the single remove action.
     */
    private fun documentTapped(document: Document, button: DocumentButton) {
        MenuHelper.showPopup(
            button.imageViewAction,
            mutableListOf("Remove Document")
        ) { title, _ ->
            if (title == "Remove Document") {
                remove(document, button)
            }
        }
    }

    /**
     * The button is disabled with indefinite progress while removal runs, so it cannot be tapped
     * twice. On failure it shows the error state and is enabled again so the user can retry.
     */
    internal fun remove(document: Document, button: DocumentButton) {
        button.setProgress(DocumentProgress.InProgressIndefinite)
        button.isEnabled = false
        ImportDocumentManager.remove(document) { res ->
            if (res.isSuccess) {
                removeDocument()
            } else {
                button.setProgress(DocumentProgress.Error)
                button.isEnabled = true
                Snack.show(view, res.error ?: errorMessage("remove", "document"))
            }
        }
    }

    internal fun removeDocument() {
        document = null
        // The rest clears the view, which is gone once the user has left the screen.
        view ?: return
        docButton?.let {
            requireView().documentLayout.removeView(it)
        }
        textViewExplanation?.let {
            requireView().documentLayout.removeView(it)
        }
        // Restores the pick buttons and hides confirm, matching the state of a screen with no
        // document.
        requireView().layoutButtons.visibility = View.VISIBLE
        customBar?.buttonRight?.visibility = View.INVISIBLE
    }
}
