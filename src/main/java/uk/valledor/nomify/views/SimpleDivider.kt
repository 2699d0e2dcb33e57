/*
 * Vertical divider decoration that swaps the default divider for the simple_divider drawable,
 * loaded against the context's theme.
 */
package uk.valledor.nomify.views

import android.content.Context
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import uk.valledor.nomify.R

class SimpleDivider(context: Context) : DividerItemDecoration(context, LinearLayoutManager.VERTICAL) {

    init {
        val drawable = context.resources.getDrawable(R.drawable.simple_divider, context.theme)
        setDrawable(drawable)
    }

}
