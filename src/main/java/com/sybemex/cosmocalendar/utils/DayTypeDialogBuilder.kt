/*
 * Shows a popup menu anchored to the given view with three day-off choices, and passes the picked
 * one to the caller as a SelectionState.
 */
package com.sybemex.cosmocalendar.utils

import android.view.View
import android.widget.PopupMenu
import com.sybemex.cosmocalendar.selection.SelectionState

object DayTypeDialogBuilder {

    fun build(view: View, listener: (SelectionState) -> Unit) {
        val items = listOf("Full Day Off", "Morning Off", "Afternoon Off")

        PopupMenu(view.context, view).apply {
            items.forEach { item ->
                menu.add(item)
            }
            setOnMenuItemClickListener {
                // Items are matched by title text, so these strings must equal the ones in items
                // exactly; a title that matches none calls nothing.
                when (it.title) {
                    "Full Day Off" -> listener(SelectionState.FULL)
                    "Morning Off" -> listener(SelectionState.MORNING)
                    "Afternoon Off" -> listener(SelectionState.AFTERNOON)
                }
                true
            }
            show()
        }
    }

}
