/*
 * Tracks document downloads and uploads and links uploaded files to a resource, sharing one
 * DownloadState and one UploadState across the app. Downloads are deduplicated by document id, so
 * later callers join the running transfer's listener list. The subscribe methods let screens
 * reattach and receive the last reported progress. Uploads and removals go through the base class,
 * using this object's upload state.
 */
package uk.valledor.nomify.utilities

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import uk.valledor.nomify.models.feed.Document
import uk.valledor.nomify.models.feed.DocumentProgress
import uk.valledor.nomify.models.internal.NetworkResult
import uk.valledor.nomify.network.Network

object DocumentManager: BaseDocumentManager() {

    internal val downloadState = DownloadState()
    private val uploadState = UploadState()

    val downloadingDocuments: List<String>
        get() = this.downloadState.downloads.keys.toList()
    val uploadingDocuments: List<Upload>
        get() = this.uploadState.uploads.keys.toList()
    val unlinkedDocuments
        get() = this.uploadState.unlinkedDocuments

    fun generateOpeningIntent(context: Context, file: File): Intent {
        // The authority must match a FileProvider declared for the app, or getUriForFile throws;
        // the read-grant flag lets the viewing app open the private file.
        val authority = "${context.applicationContext.packageName}.fileprovider"
        return Intent(Intent.ACTION_VIEW).apply {
            this.data = FileProvider.getUriForFile(context, authority, file)
            this.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    fun download(document: Document, context: Context, completion: (DocumentProgress) -> Unit) {
        val id = document.id
        if (this.downloadState.isDownloading(id)) {
            this.downloadState.addCompletion(id, completion)
        }
        else {
            // Registering before starting makes isDownloading true at once, so a second call for
            // the same id joins this download instead of starting another.
            this.downloadState.addCompletion(id, completion)
            Network.documents.download(
                document,
                context,
                { progress -> this.downloadState.notifyProgress(id, DocumentProgress.InProgress(progress)) },
                { result -> this.downloadState.notifyComplete(id, result.result?.let { DocumentProgress.Downloaded(it) } ?: DocumentProgress.Error) }
            )
        }
    }

    fun upload(uri: Uri, name: String, context: Context, completion: (DocumentProgress) -> Unit) {
        super.upload(uri, name, context, this.uploadState, UploadType.DOCUMENT, completion)
    }

    fun remove(document: Document, resourceId: String?, completion: (NetworkResult<Boolean>) -> Unit) {
        super.remove(document, resourceId, this.uploadState, completion)
    }

    fun linkDocuments(resourceId: String, completion: (NetworkResult<Boolean>) -> Unit) {
        val documents = this.unlinkedDocuments.map { it.id }
        Network.documents.postAttach(resourceId, documents) { result: NetworkResult<Boolean> ->
            if (result.isSuccess) {
                // Only the ids that were sent are removed, so documents uploaded while the request
                // was in flight stay unlinked. On failure the list is untouched, but completion
                // still runs.
                documents.forEach { id ->
                    // Remove any documents that match the same ID as the one we have just had
                    this.unlinkedDocuments.removeAll { it.id == id }
                }
            }
            completion(result)
        }
    }

    fun subscribeToDownloadProgress(id: String, completion: (DocumentProgress) -> Unit) {
        if (!this.downloadState.isDownloading(id)) {
            completion(DocumentProgress.NotDownloaded)
            return
        }
        this.downloadState.addCompletion(id, completion)
        // If there is an existing progress, then report it
        this.downloadState.progress[id]?.let { completion(it) }
    }

    fun subscribeToUploadProgress(upload: Upload, completion: (DocumentProgress) -> Unit) {
        if (!this.uploadState.isUploading(upload)) {
            return
        }
        this.uploadState.addCompletion(upload, completion)
        // If there is an existing progress, then report it
        this.uploadState.progress[upload]?.let { completion(it) }
    }

    /**
     * Example: "My Report v2.final.pdf" becomes "My-Report-v2.final" after the dash and extension
     * steps, then "My-Report-v2_final"; any remaining character outside letters, digits,
     * underscore and dash is dropped.
     */
    fun generateFileNameForUrl(name: String): String {
        return name
            .replace(" ", "-")
            .replace("--", "-")
            .let {
                if (it.contains(".")) {
                    it.substring(0, it.lastIndexOf('.'))
                }
                else {
                    it
                }
            }
            .replace(".", "_")
            .replace(Regex("[^A-Za-z0-9_-]"), "")
    }

}
