/*
 * Serializable model of one holiday day: a Joda LocalDate and a calendar selection state, each
 * encoded by a custom serializer, plus an optional clash list read from the "clashes_with" key
 * that stays null when absent.
 */
package uk.valledor.nomify.models.holiday

import com.sybemex.cosmocalendar.selection.SelectionState
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.LocalDate
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.utilities.LocalDateSerializer
import uk.valledor.nomify.utilities.SelectionTypeSerializer

@Serializable
data class HolidayDate(
    val id: String,
    @Serializable(with = LocalDateSerializer::class)
    val day: LocalDate,
    @Serializable(with = SelectionTypeSerializer::class)
    val type: SelectionState,
    @SerialName("clashes_with")
    val clashesWith: List<User>? = null
) {
    companion object {
        /**
         * Builds a full-day entry for the given date, with an empty id and no clash list.
         */
        fun make(date: LocalDate): HolidayDate = HolidayDate(
            id = "",
            day = date,
            type = SelectionState.FULL,
            clashesWith = null
        )
    }
}
