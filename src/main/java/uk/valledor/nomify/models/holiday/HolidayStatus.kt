/*
 * Holiday states, encoded and decoded through HolidayStatusSerializer instead of default enum
 * naming.
 */
package uk.valledor.nomify.models.holiday

import kotlinx.serialization.Serializable
import uk.valledor.nomify.utilities.HolidayStatusSerializer

@Serializable(with = HolidayStatusSerializer::class)
enum class HolidayStatus {
    APPROVED,
    PENDING,
    REJECTED
}
