/*
 * A serializable location record that implements UniqueId, mapping the JSON key is_default to
 * isDefault.
 */
package uk.valledor.nomify.models.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import uk.valledor.nomify.network.UniqueId

@Serializable
data class Location(
    override var id: String,
    var name: String,
    var description: String?,
    var address: String?,
    var postcode: String?,
    var country: Country?,
    @SerialName("is_default")
    var isDefault: Boolean,
) : UniqueId {
    /**
     * Returns only the name, so any string conversion of a location shows just its name.
     */
    override fun toString(): String = name
}
