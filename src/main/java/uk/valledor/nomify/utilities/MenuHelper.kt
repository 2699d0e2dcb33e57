/*
 * Shows a popup menu anchored to a view, with one item per title, and reports each tap as its
 * title and list position.
 */
package uk.valledor.nomify.utilities

import android.view.View
import android.widget.PopupMenu

object MenuHelper {
    fun showPopup(
        view: View,
        menu: List<String>,
        listener: (String, Int) -> Unit
    ) {
        val popup = PopupMenu(view.context, view)
        for (title in menu) {
            popup.menu.add(title)
        }

        popup.setOnMenuItemClickListener { item ->
            listener(item.title.toString(), menu.indexOf(item.title))
            true
        }
        popup.show()
    }
}
