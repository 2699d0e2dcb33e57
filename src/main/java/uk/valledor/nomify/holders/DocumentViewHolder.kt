/*
 * Shows a document row with its name, size, file-type icon and downloaded marker, and lets the
 * caller drive download progress. bind must run before setProgress, because setProgress reads the
 * lateinit document to restore the icon. Progress strictly between 0 and 1 shows a blank file icon
 * with a spinner. At 0 or below, or at 1 or above, the type icon returns and the spinner hides.
 */
package uk.valledor.nomify.holders

import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import me.zhanghai.android.materialprogressbar.MaterialProgressBar

import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.models.feed.Document
import uk.valledor.nomify.utilities.DocumentManager

class DocumentViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
    val textViewName: TextView = view.findViewById(R.id.textViewName)
    val textViewSize: TextView = view.findViewById(R.id.textViewSize)
    val imageViewFile: ImageView = view.findViewById(R.id.imageViewFile)
    val imageViewDownloaded: ImageView = view.findViewById(R.id.imageViewDownloaded)
    val progressSpinner: MaterialProgressBar = view.findViewById(R.id.progressSpinner)

    /**
     * Kept from the last bind so setProgress can choose the icon again.
     */
    lateinit var document: Document

    fun bind(document: Document) {
        this.document = document

        // Title
        textViewName.text = document.name

        // Size
        textViewSize.text = document.size ?: "Unknown Size"

        // Image
        imageViewFile.setImageResource(getDrawableId(document))

        // Has document
        setDownloaded(DocumentManager.hasDocument(document.id, document.ext, view.context))
    }

    fun setProgress(progress: Float) {
        // Only an exact 1f marks the file as downloaded. A value above 1 hides the spinner but
        // leaves the marker unchanged.
        if (progress == 1f) {
            setDownloaded(true)
        }
        if (progress <= 0f || progress >= 1f) {
            imageViewFile.setImageResource(getDrawableId(document))
            progressSpinner.visibility = View.GONE
        } else {
            imageViewFile.setImageResource(R.drawable.ic_file_blank)
            progressSpinner.visibility = View.VISIBLE
            // The fraction becomes a whole percent: 0.42 gives 42, and toInt truncates, so 0.999
            // gives 99.
            progressSpinner.progress = (progress * 100f).toInt()
        }
    }

    private fun setDownloaded(isDownloaded: Boolean) {
        if (isDownloaded) {
            imageViewDownloaded.setImageResource(R.drawable.ic_circle_tick_solid)
            // SRC_ATOP tints the marker with the theme's primary colour when downloaded and with
            // backgroundMedium otherwise.
            imageViewDownloaded.setColorFilter(view.context.getThemeColor(R.attr.primary), PorterDuff.Mode.SRC_ATOP)
        } else {
            imageViewDownloaded.setImageResource(R.drawable.ic_downloaded)
            imageViewDownloaded.setColorFilter(view.context.getThemeColor(R.attr.backgroundMedium), PorterDuff.Mode.SRC_ATOP)
        }
    }

    private fun getDrawableId(document: Document): Int {
        // The extension is lowercased first, so "PDF" and "pdf" get the same icon. Unlisted
        // extensions get the generic file icon.
        return when (document.ext.toLowerCase()) {
            "gif", "jpg", "png", "tif", "jpeg", "tiff" -> R.drawable.ic_file_image_duo
            "pdf" -> R.drawable.ic_file_pdf_duo
            "numbers", "csv", "xlm", "xls", "xlsm", "xlsx", "numbers-tef" -> R.drawable.ic_file_spreadsheet_duo
            else -> R.drawable.ic_file_duo
        }
    }
}
