/*
 * Serializable holiday type whose flags map to snake_case JSON keys; flags left unset default to
 * deductible and active.
 */
package uk.valledor.nomify.models.holiday

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import uk.valledor.nomify.network.UniqueId

@Serializable
data class HolidayType(
    override val id: String,
    var name: String,
    @SerialName("is_deductible") var isDeductible: Boolean = true,
    @SerialName("is_active") var isActive: Boolean = true,
    @SerialName("is_default") var isDefault: Boolean = false,
    @SerialName("is_admin") var isAdmin: Boolean = false,
) : UniqueId {

    /**
     * Renders as the name alone, leaving out the id and flags.
     */
    override fun toString(): String {
        return name
    }
}
