/*
 * Gives every grid item the same span size, chosen from how many minimum-width cells fit across
 * the RecyclerView's current width. Each result divides 24.
 */
package uk.valledor.nomify.utilities

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class AutoSpanSizeLookup(val recyclerView: RecyclerView, private val minWidthPixels: Int) :
    GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int {
        val width = recyclerView.width
        val quotient = width / minWidthPixels
        // For example, a width of 1000 and a minimum of 300 give a quotient of 3, so the span is
        // 8.
        return when (quotient) {
            0,1 -> 24
            2 -> 12
            3 -> 8
            4,5 -> 6
            6,7 -> 4
            in 8..11 -> 3
            in 12..23 -> 2
            else -> 1
        }
    }
}
