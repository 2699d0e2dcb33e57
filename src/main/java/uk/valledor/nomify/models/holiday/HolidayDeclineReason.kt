/*
 * Serializable record with mutable id and name strings, both required when decoding.
 */
package uk.valledor.nomify.models.holiday

import kotlinx.serialization.Serializable

@Serializable
data class HolidayDeclineReason(
    var id: String,
    var name: String

)
