/*
 * Holder for a people row that exposes one name text view and has no binding logic.
 */
package uk.valledor.nomify.holders

import android.view.View
import android.widget.TextView

import uk.valledor.nomify.R

class PeopleCreateViewHolder(view: View): PeopleBaseViewHolder(view) {

    val textView: TextView = view.findViewById(R.id.textViewName)

}
