/*
 * Inflates a layout with this group as its parent, so the group's layout params apply, but
 * attaches it only when attachToRoot is true.
 */
package uk.valledor.nomify.extensions

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

fun ViewGroup.inflate(layoutRes: Int, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}
