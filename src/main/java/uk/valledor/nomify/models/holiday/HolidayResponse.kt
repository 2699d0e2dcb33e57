/*
 * Serializable holiday reply holding a status and a message, both nullable.
 */
package uk.valledor.nomify.models.holiday

import kotlinx.serialization.Serializable
import uk.valledor.nomify.models.core.Message

@Serializable
data class HolidayResponse(
    val status: HolidayStatus?,
    val message: Message?,
)
