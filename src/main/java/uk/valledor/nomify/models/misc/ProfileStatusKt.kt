/*
 * Chooses a drawable for a status by its type string; any type outside the four known values
 * yields null, so callers must handle a missing icon.
 */
@file:JvmName("ProfileStatusKt")

package uk.valledor.nomify.models.misc

import uk.valledor.nomify.R

val ProfileStatus.imageId: Int?
    get() {
        return when (type) {
            "workfromhome" -> R.drawable.ic_status_home
            "inoffice" -> R.drawable.ic_status_in
            "onholiday" -> R.drawable.ic_status_holiday
            "outofoffice" -> R.drawable.ic_status_out
            else -> null
        }
    }
