/*
 * Label, optional colour overrides and completion handler for one swipe; null colours fall back to
 * theme colours.
 */
package uk.valledor.nomify.utilities

import androidx.recyclerview.widget.RecyclerView

data class SwipeAction(val text: String, val backgroundColor: Int? = null, val textColor: Int? = null, val didSwipe: (Int, RecyclerView.ViewHolder) -> Unit)
