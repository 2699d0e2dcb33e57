/*
 * Shows the user's documents in a grid and opens one when tapped, downloading it first if there is
 * no local copy. onCreate starts a normal load, and pull-to-refresh starts a forced one. Each
 * successful result is copied into items, the same list the adapter was built with, and the grid
 * is then redrawn. A tap checks DocumentManager for the file, sends download progress to the
 * tapped holder, and passes a finished file to openDocument.
 */
package uk.valledor.nomify.fragments.more

import android.content.ActivityNotFoundException
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import java.io.File
import kotlinx.android.synthetic.main.fragment_documents.*
import org.joda.time.DateTime
import uk.valledor.nomify.R
import uk.valledor.nomify.adapters.DocumentAdapter
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.holders.DocumentViewHolder
import uk.valledor.nomify.models.feed.Document
import uk.valledor.nomify.models.feed.DocumentProgress
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.utilities.AutoSpanSizeLookup
import uk.valledor.nomify.utilities.DocumentManager
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.Units

class DocumentsFragment : BaseFragment() {

    companion object {
        fun newInstance(): DocumentsFragment {
            return DocumentsFragment()
        }
    }

    override val barConfig = CustomBarConfig(
        title = "Documents",
        leftIcon = R.drawable.ic_arrow_left,
        leftListener = View.OnClickListener {
            baseActivity?.unwindFragment()
        }
    )

    /**
     * The adapter keeps this list by reference, so refreshData clears and refills it in place
     * rather than replacing it.
     */
    val items = mutableListOf<Document>()

    private val documentClickListener: (document: Document, holder: DocumentViewHolder) -> Unit = { document, holder ->
        val context = this@DocumentsFragment.context
        if (context != null) {
            //Check if doc exists
            val file = DocumentManager.generateFile(document.id, document.ext, context)
            if (DocumentManager.hasFile(file)) {
                openDocument(file)
            }
            else {
                val time = DateTime.now()
                //Download
                DocumentManager.download(document, context) { value ->
                    if (value == DocumentProgress.Error || value == DocumentProgress.NotDownloaded) {
                        //Error downloading file
                        Snack.show(view, "File Download Error")
                    }
                    else if (value is DocumentProgress.InProgress) {
                        // Holders are recycled while scrolling, so progress is applied only while
                        // this holder still shows the document that started the download;
                        // otherwise another row would show this download's progress.
                        if (holder.document.id == document.id) {
                            //Update download progress
                            holder.setProgress(value.progress)
                        }
                    }
                    else if (value is DocumentProgress.Downloaded) {
                        //Open doc now if downloaded now
                        NomAnalytics.logDocumentDownloadMore(context)
                        // Milliseconds since the tap. For example, a tap at 10:00:00.000 and
                        // completion at 10:00:03.200 give 3200, so the file opens; if the download
                        // finishes 5000 ms or more after the tap, nothing is opened.
                        val millis = DateTime.now().minus(time.millis).millis
                        if (millis < 5000) {
                            //It was just downloaded!
                            openDocument(value.file)
                        }
                    }
                }
            }
        }
    }

    /**
     * Built when the fragment is constructed, because onCreate calls refreshData before any view
     * exists and its callback calls notifyDataSetChanged.
     */
    val adapter = DocumentAdapter(items, documentClickListener)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before onCreateView, so the callback may arrive before or after the views exist;
        // that is why it uses safe calls on them.
        refreshData(false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_documents, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The grid has 24 spans. AutoSpanSizeLookup gets the recycler and 140 dp converted to
        // pixels to size each item.
        val gridLayoutManager = GridLayoutManager(context, 24)
        gridLayoutManager.spanSizeLookup =  AutoSpanSizeLookup(
            recyclerView,
            Units.convertDpToPixel(140, view.context)
        )

        recyclerView.layoutManager = null
        recyclerView.layoutManager = gridLayoutManager

        // The spinner stands in as the empty view until the first result arrives. refreshData then
        // swaps in layoutEmpty, so an empty list shows the empty layout rather than an endless
        // spinner.
        recyclerView.emptyView = progressSpinner

        recyclerView.adapter = adapter


        swipeRefreshLayout.setOnRefreshListener {
            // A pull-to-refresh passes true, unlike the first load in onCreate.
            refreshData(true)
        }
        swipeRefreshLayout.setColorSchemeColors(view.context.getThemeColor(R.attr.primaryDark))
    }

    override fun onResume() {
        super.onResume()

        NomAnalytics.setScreenName(this, "DocumentsFragment")
    }

    fun refreshData(forceRefresh: Boolean) {
        Network.documents.get(forceRefresh) { result ->
            swipeRefreshLayout?.isRefreshing = false
            progressSpinner?.visibility = View.GONE
            recyclerView?.emptyView = layoutEmpty

            // A null result leaves the current list and grid unchanged, and no error is shown.
            result.result?.let {
                items.clear()
                items.addAll(it)

                adapter.notifyDataSetChanged()
            }
        }
    }

    fun openDocument(file: File) {
        try {
            // Returns quietly when the fragment is not attached. startActivity throws
            // ActivityNotFoundException when no installed app can handle the intent.
            val intent = DocumentManager.generateOpeningIntent(context ?: return, file)
            startActivity(intent)
        }
        catch (e: ActivityNotFoundException) {
            //Open file failed
            Log.e("@HomeFragment", "Cannot find activity to open file", e)
            Snack.show(view, "Please install an app capable of opening this document type")
        }
    }
}
