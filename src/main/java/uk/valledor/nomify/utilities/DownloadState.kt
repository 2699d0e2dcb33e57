/*
 * Keeps, for each document id, the listeners waiting on a download and its latest progress; an id
 * counts as downloading while it has a listener list.
 */
package uk.valledor.nomify.utilities

import android.os.Handler
import android.os.Looper
import uk.valledor.nomify.models.feed.DocumentProgress

internal class DownloadState {
    val downloads = mutableMapOf<String, MutableList<(DocumentProgress) -> Unit>>()
    val progress = mutableMapOf<String, DocumentProgress>()

    fun isDownloading(id: String): Boolean {
        return this.downloads[id] != null
    }

    fun addCompletion(id: String, completion: (DocumentProgress) -> Unit) {
        this.downloads[id] = this.downloads[id] ?: mutableListOf()
        this.downloads[id]?.add(completion)
    }

    fun notifyProgress(id: String, progress: DocumentProgress) {
        this.progress[id] = progress
        val completions = this.downloads[id] ?: return
        // Listeners run on the main thread. The list is captured before posting, so its removal in
        // notifyComplete does not stop the final update from reaching them.
        Handler(Looper.getMainLooper()).post {
            completions.forEach { it(progress) }
        }
    }

    fun notifyComplete(id: String, progress: DocumentProgress) {
        this.notifyProgress(id, progress)
        this.downloads.remove(id)
    }

}
