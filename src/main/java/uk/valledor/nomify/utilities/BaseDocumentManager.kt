/*
 * Keeps local document files in the app's files directory and sends document uploads and deletions
 * through Network.documents. Callers share one UploadState. upload registers a completion under an
 * Upload key, and network progress and results come back through notifyProgress and
 * notifyComplete, which call every registered completion on the main thread. Documents from
 * finished uploads are kept in unlinkedDocuments until remove deletes them on the server.
 * generateDocument builds a local Document from a content Uri with a blank id, which remove
 * refuses.
 */
package uk.valledor.nomify.utilities

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import java.io.File
import uk.valledor.nomify.models.feed.Document
import uk.valledor.nomify.models.feed.DocumentProgress
import uk.valledor.nomify.models.internal.NetworkResult
import uk.valledor.nomify.network.Network

/**
 * Base manager for local document files and document uploads.
 */
abstract class BaseDocumentManager {

    /** Upload destinations */
    enum class UploadType { DOCUMENT, HOLIDAYS, USERS }

    /** Key identifying a single upload */
    data class Upload(val absolutePath: String, val uri: Uri)

    /** Upload state store */
    class UploadState {
        /**
         * Completions waiting on each running upload; a key is present only while that upload
         * runs, and isUploading checks exactly that.
         */
        val uploads: MutableMap<Upload, MutableList<((DocumentProgress) -> Unit)>> = LinkedHashMap()
        /**
         * Last progress reported for each upload; entries stay after the upload completes.
         */
        val progress: MutableMap<Upload, DocumentProgress> = LinkedHashMap()
        /**
         * Documents returned by finished uploads; remove drops entries by id.
         */
        val unlinkedDocuments = mutableListOf<Document>()

        fun isUploading(item: Upload): Boolean {
            return uploads[item] != null
        }

        fun addCompletion(item: Upload, completion: (DocumentProgress) -> Unit) {
            if (uploads[item] == null) uploads[item] = mutableListOf()
            uploads[item]?.add(completion)
        }

        fun notifyProgress(item: Upload, progress: DocumentProgress) {
            this.progress[item] = progress
            // Callbacks are posted to the main looper so UI code can handle updates that arrive
            // from network threads.
            uploads[item]?.let { completions ->
                Handler(Looper.getMainLooper()).post { completions.forEach {
                        completion -> completion.invoke(progress)
                } }
            }
        }

        fun notifyComplete(item: Upload, progress: DocumentProgress) {
            notifyProgress(item, progress)
            // Removing the key after the final notification lets a later request for the same
            // Upload start a new transfer.
            uploads.remove(item)
        }
    }

    /**
     * Generate document file path.
     */
    fun generateFile(documentId: String, extension: String, context: Context): File {
        return File(context.filesDir, "$documentId.$extension")
    }

    /**
     * Does document exist.
     */
    fun hasDocument(documentId: String, extension: String, context: Context): Boolean {
        return hasFile(generateFile(documentId, extension, context))
    }

    /**
     * Is cached file valid.
     */
    fun hasFile(file: File): Boolean {
        // Files of 64 bytes or fewer are treated as absent.
        return file.exists() && file.length() > 64
    }

    /**
     * Upload a file.
     */
    fun upload(uri: Uri,
               name: String,
               context: Context,
               uploadState: UploadState,
               type: UploadType,
               completion: (DocumentProgress) -> Unit) {
        // Uploads are keyed by path and Uri; a Uri with no path uses the fallback string.
        val item = Upload(uri.path ?: "no-path", uri)

        // A repeat request for an upload that is already running only joins its completions and
        // does not start a second transfer.
        if (uploadState.isUploading(item)) {
            uploadState.addCompletion(item, completion)
            return
        }
        uploadState.addCompletion(item, completion)

        // If the stream cannot be opened, no network call is made.
        context.contentResolver?.openInputStream(uri)?.let { inputStream ->
            Network.documents.upload(inputStream, name, type,
                {
                    // zero progress is reported as indeterminate
                    uploadState.notifyProgress(item,
                        if (it == 0f) DocumentProgress.InProgressIndefinite else DocumentProgress.InProgress(it))
                }, { document ->
                    document.result?.let {
                        // A result document means success: it is recorded as unlinked and sent as
                        // Uploaded, while a missing result is reported as Error.
                        uploadState.unlinkedDocuments.add(it)
                        uploadState.notifyComplete(item, DocumentProgress.Uploaded(it))
                    } ?: run {
                        uploadState.notifyComplete(item, DocumentProgress.Error)
                    }
                })
        }
    }

    /**
     * Remove an uploaded document.
     * Fails if the document has no network ID.
     * On success, removes the document from the unlinked documents list.
     */
    fun remove(
        document: Document,
        resourceId: String?,
        uploadState: UploadState,
        completion: (NetworkResult<Boolean>) -> Unit)
    {
        // Documents built by generateDocument have a blank id, so they are refused here without a
        // network call.
        if (document.id.isBlank()) {
            completion(NetworkResult(false,
                "Cannot remove document that has not uploaded"))
            return
        }
        Network.documents.delete(document.id, resourceId) {
            if (it.isSuccess) {
                // Every unlinked entry with the same id is dropped, and only when the deletion
                // succeeds; the callback gets the network result either way.
                uploadState.unlinkedDocuments.removeAll { item -> item.id == document.id }
            }
            completion(it)
        }
    }

    /**
     * Generate a Document instance from a Uri to a file from within context
     */
    fun generateDocument(localUri: Uri, context: Context): Document {
        val cursor = context.contentResolver?.query(localUri, null, null, null, null)
        var byteCount: Int? = null
        // Size and display name come from the first row; an empty or missing cursor gives the name
        // Unnamed and leaves byteCount null.
        val name = cursor?.use {
            if (it.moveToFirst()) {
                byteCount = it.getInt(it.getColumnIndex(OpenableColumns.SIZE))
                it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME))
            } else "Unnamed"
        } ?: "Unnamed"

        // The extension is the text after the last dot, so report.v2.pdf gives pdf and a name
        // without a dot gives an empty string.
        val fileExtension = name.lastIndexOf(".").let {
            if (it < 0) "" else name.substring(it+1)
        }

        // Integer division truncates, so 1536 bytes shows 1 KB and 3145728 shows 3 MB; a null
        // count gives Unknown Size.
        val size = byteCount.let {
            return@let if (it == null) {
                "Unknown Size"
            } else if (it >= 0 && it < 1024) {
                "${it} B"
            } else if (it >= 1024 && it < 1048576) {
                "${it / 1024} KB"
            } else {
                "${it / 1048576} MB"
            }
        }

        return Document("", "", name, localUri.path, size, true, fileExtension)
    }
}
