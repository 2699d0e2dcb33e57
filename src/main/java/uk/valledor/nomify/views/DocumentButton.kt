/*
 * Shows one document as a row with a file-type icon, a name, a size, and an action icon or
 * progress bar. The row inflates its layout into itself on construction and caches the child
 * views. display fills the icon and text fields from a Document, while setProgress updates only
 * the action area for the current transfer state. The two touch different views, so they can be
 * called in either order once the views are found.
 */
package uk.valledor.nomify.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import java.util.Locale
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import uk.valledor.nomify.R
import uk.valledor.nomify.models.feed.Document
import uk.valledor.nomify.models.feed.DocumentProgress

class DocumentButton : ConstraintLayout {
    /**
     * Last document passed to display; null until then.
     */
    var document: Document? = null

    lateinit var textViewName: TextView
    lateinit var textViewSize: TextView
    lateinit var imageViewFile: ImageView
    lateinit var imageViewAction: ImageView
    lateinit var progressBar: MaterialProgressBar

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context)
    }

    /**
     * Inflates document_button with this view as parent, so its children become children of this
     * layout, then sets full-width, content-height params before looking the children up.
     */
    fun init(context: Context) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.document_button, this)

        layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        findViews()
    }

    /**
     * Looks the children up again when this view itself is inflated from XML.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        findViews()
    }

    private fun findViews() {
        textViewName = findViewById(R.id.textViewName)
        textViewSize = findViewById(R.id.textViewSize)
        imageViewFile = findViewById(R.id.imageViewDocument)
        imageViewAction = findViewById(R.id.imageViewAction)
        progressBar = findViewById(R.id.progressBar)
    }

    fun display(document: Document) {
        this.document = document

        imageViewFile.setImageResource(getDrawableId(document))
        textViewName.text = document.name
        textViewSize.text = document.size?.trim()
        // A null or blank size, such as "  ", becomes the fallback label.
        if (textViewSize.text.isNullOrBlank()) textViewSize.text = "Unknown Size"
    }

    fun setProgress(progress: DocumentProgress) {
        // Hidden first so that only the two in-progress states show the bar.
        progressBar.visibility = View.GONE

        when (progress) {
            is DocumentProgress.NotDownloaded -> {
                imageViewAction.setImageResource(R.drawable.ic_download)
            }
            is DocumentProgress.Error -> {
                imageViewAction.setImageResource(R.drawable.ic_circle_warning)
            }
            is DocumentProgress.Uploaded -> {
                imageViewAction.setImageResource(R.drawable.ic_more_dots_horizontal)
            }
            is DocumentProgress.Downloaded -> {
                // Resource 0 clears the action icon.
                imageViewAction.setImageResource(0)
            }
            is DocumentProgress.InProgress -> {
                imageViewAction.setImageResource(0)
                progressBar.visibility = View.VISIBLE
                progressBar.isIndeterminate = false
                // Scales progress by 100 and truncates, so 0.425 gives 42.
                progressBar.progress = (progress.progress * 100).toInt()
            }
            is DocumentProgress.InProgressIndefinite -> {
                imageViewAction.setImageResource(0)
                progressBar.visibility = View.VISIBLE
                progressBar.isIndeterminate = true
            }
        }
    }

    private fun getDrawableId(document: Document): Int {
        // Matches the lowercased extension, so "PDF" and "pdf" both get the PDF icon; unlisted
        // extensions get the generic file icon.
        return when (document.ext.lowercase(Locale.getDefault())) {
            "numbers",
            "csv",
            "xlm",
            "xls",
            "xlsm",
            "xlsx",
            "numbers-tef" -> R.drawable.ic_file_spreadsheet
            "gif",
            "jpg",
            "png",
            "tif",
            "jpeg",
            "tiff" -> R.drawable.ic_file_image
            "pdf" -> R.drawable.ic_file_pdf
            else -> R.drawable.ic_file
        }
    }
}
