/*
 * An entry with a title and a drawable icon, which defaults to a dot.
 */
package uk.valledor.nomify.models.internal

import uk.valledor.nomify.R

interface MoreItem {
    val title: String
    val icon: Int
        get() = R.drawable.ic_dot
}
