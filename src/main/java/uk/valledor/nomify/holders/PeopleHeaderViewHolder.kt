/*
 * Holds one text view for a row. Unlike PeopleCreateViewHolder, it extends RecyclerView.ViewHolder
 * directly, not PeopleBaseViewHolder.
 */
package uk.valledor.nomify.holders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import uk.valledor.nomify.R

class PeopleHeaderViewHolder(val view: View): RecyclerView.ViewHolder(view) {

    val textView: TextView = view.findViewById(R.id.textView)

}
