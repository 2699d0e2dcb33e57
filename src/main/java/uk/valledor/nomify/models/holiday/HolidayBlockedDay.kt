/*
 * Serializable record of one blocked day; its date passes through LocalDateSerializer, its
 * description may be null, and its public-holiday flag uses the key is_public_holiday.
 */
package uk.valledor.nomify.models.holiday

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName
import org.joda.time.LocalDate
import uk.valledor.nomify.utilities.LocalDateSerializer

@Serializable
data class HolidayBlockedDay(
    @Serializable(with = LocalDateSerializer::class)
    val day: LocalDate,

    val type: String,
    val description: String?,
    @SerialName("is_public_holiday")
    val isPublicHoliday: Boolean
)
