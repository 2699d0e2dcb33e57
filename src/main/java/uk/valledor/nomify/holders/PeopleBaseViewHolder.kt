/*
 * Abstract base holder for people rows that keeps the row view as a property.
 */
package uk.valledor.nomify.holders

import android.view.View

import androidx.recyclerview.widget.RecyclerView

abstract class PeopleBaseViewHolder(val view: View): RecyclerView.ViewHolder(view)
