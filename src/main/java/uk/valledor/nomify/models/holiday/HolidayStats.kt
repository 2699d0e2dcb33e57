/*
 * Holds one year's holiday figures as a mutable record that kotlinx.serialization encodes and
 * decodes, with snake_case keys mapped to the camelCase properties.
 */
package uk.valledor.nomify.models.holiday

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import uk.valledor.nomify.utilities.HolidayContractSerializer

/**
 * Only contractedHours and worksWeekends have defaults, so under default decoding settings every
 * other key must be present in the input, even for nullable properties; contractPeriod goes
 * through HolidayContractSerializer instead of the generated serializer.
 */
@Serializable
data class HolidayStats(
    var year: Int,
    var entitlement: Float?,
    var remaining: Float?,
    var booked: Float,
    var pending: Float,
    @Serializable(with = HolidayContractSerializer::class)
    @SerialName("contract_period")
    var contractPeriod: HolidayContractPeriod,
    @SerialName("contracted_hours")
    var contractedHours: Float? = null,
    @SerialName("entitlement_is_percent")
    var entitlementIsPercent: Boolean,
    @SerialName("is_hourly")
    var isHourly: Boolean,
    @SerialName("works_public_holidays")
    var worksPublicHolidays: Boolean,
    @SerialName("works_weekends")
    var worksWeekends: Boolean? = null,
    @SerialName("in_lieu")
    var inLieu: Float?,
    @SerialName("carried_over")
    var carriedOver: Float?,
    @SerialName("total_entitlement")
    var totalEntitlement: Float?,
)
