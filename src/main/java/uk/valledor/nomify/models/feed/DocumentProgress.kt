/*
 * Models a document's transfer state as a closed set, so an exhaustive when must handle all six
 * cases.
 */
package uk.valledor.nomify.models.feed

import java.io.File

sealed class DocumentProgress {
    object NotDownloaded : DocumentProgress()
    object InProgressIndefinite : DocumentProgress()
    /**
     * Unlike InProgressIndefinite, carries a progress value.
     */
    data class InProgress(val progress: Float) : DocumentProgress()
    data class Downloaded(val file: File) : DocumentProgress()
    data class Uploaded(val document: Document) : DocumentProgress()
    object Error : DocumentProgress()
}
