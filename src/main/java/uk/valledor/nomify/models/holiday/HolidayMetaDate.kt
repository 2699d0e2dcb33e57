/*
 * Holds a holiday's start, created and updated calendar dates as one serializable value; each Joda
 * LocalDate is written and read through LocalDateSerializer.
 */
package uk.valledor.nomify.models.holiday

import kotlinx.serialization.Serializable
import org.joda.time.LocalDate
import uk.valledor.nomify.utilities.LocalDateSerializer

@Serializable
data class HolidayMetaDate(
    @Serializable(with = LocalDateSerializer::class)
    val start: LocalDate,
    @Serializable(with = LocalDateSerializer::class)
    val created: LocalDate,
    @Serializable(with = LocalDateSerializer::class)
    val updated: LocalDate
)
