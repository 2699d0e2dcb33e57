/*
 * Holds one shared upload state and passes it to the base manager for uploads and removals.
 * Documents in the state's unlinked list stay there until linkDocuments attaches them to a
 * resource id or processDocument processes one. Only a successful response removes them, and every
 * completion receives the result either way.
 */
package uk.valledor.nomify.utilities

import android.content.Context
import android.net.Uri
import uk.valledor.nomify.models.feed.Document
import uk.valledor.nomify.models.feed.DocumentProgress
import uk.valledor.nomify.models.internal.NetworkResult
import uk.valledor.nomify.network.Network

object ImportDocumentManager : BaseDocumentManager() {

    private val uploadState: UploadState = UploadState()

    /**
     * Returns a copy of the tracked uploads, so later changes to the state don't affect a caller
     * iterating it.
     */
    val uploadingDocuments: List<Upload>
        get() {
            return uploadState.uploads.keys.toList()
        }

    /**
     * Unlike uploadingDocuments, this is the live list, so changes made through it alter the
     * shared state.
     */
    val unlinkedDocuments: MutableList<Document>
        get() {
            return uploadState.unlinkedDocuments
        }

    fun upload(
        uri: Uri,
        name: String,
        context: Context,
        type: UploadType,
        completion: (DocumentProgress) -> Unit
    ) {
        super.upload(uri, name, context, uploadState, type, completion)
    }

    fun remove(document: Document, completion: (NetworkResult<Boolean>) -> Unit) {
        super.remove(document, null, uploadState, completion)
    }

    fun linkDocuments(resourceId: String, completion: (NetworkResult<Boolean>) -> Unit) {
        // The ids are captured before the request, so documents added while it runs are not
        // removed on success.
        val ids = unlinkedDocuments.map { it.id }
        Network.documents.postAttach(resourceId, ids) { result ->
            if (result.isSuccess) {
                ids.forEach {
                    unlinkedDocuments.removeAll { document ->
                        document.id == it
                    }
                }
            }
            completion(result)
        }
    }

    fun subscribeToUploadProgress(upload: Upload, completion: (DocumentProgress) -> Unit) {
        // Uploads that aren't running are ignored. For running ones, the latest known progress is
        // replayed at once, so a late subscriber doesn't wait for the next update.
        if (!uploadState.isUploading(upload)) {
            return
        }
        uploadState.addCompletion(upload, completion)
        uploadState.progress[upload]?.let(completion)
    }

    fun processDocument(documentId: String, completion: (NetworkResult<Boolean>) -> Unit) {
        Network.documents.putProcess(documentId) { result ->
            if (result.isSuccess) {
                uploadState.unlinkedDocuments.removeAll { document ->
                    document.id == documentId
                }
            }
            completion(result)
        }
    }
}
