/*
 * Binds Document items to DocumentViewHolder rows built from item_document. Taps pass both the
 * document and its holder to the listener, so the caller can act on that row's views.
 */
package uk.valledor.nomify.adapters

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.inflate
import uk.valledor.nomify.holders.DocumentViewHolder
import uk.valledor.nomify.models.feed.Document

class DocumentAdapter(
    val items: List<Document>,
    private val listener: (Document, DocumentViewHolder) -> Unit
) : RecyclerView.Adapter<DocumentViewHolder>() {

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = DocumentViewHolder(parent.inflate(R.layout.item_document, false))

    override fun onBindViewHolder(holder: DocumentViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item)
        // Reset on each bind so that a recycled holder reports the document it now shows.
        holder.view.setOnClickListener { listener(item, holder) }
    }
}
