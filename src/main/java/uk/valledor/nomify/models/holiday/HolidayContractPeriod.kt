/*
 * Holiday contract periods, serialized through HolidayContractSerializer rather than the default
 * enum serializer.
 */
package uk.valledor.nomify.models.holiday

import kotlinx.serialization.Serializable
import uk.valledor.nomify.utilities.HolidayContractSerializer

@Serializable(with = HolidayContractSerializer::class)
enum class HolidayContractPeriod {
    ANNUALLY,
    MONTHLY,
    WEEKLY
}
