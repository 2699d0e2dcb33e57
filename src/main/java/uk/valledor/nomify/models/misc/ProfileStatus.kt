/*
 * Serializable status entry whose id meets UniqueId and whose type string picks its icon.
 */
package uk.valledor.nomify.models.misc

import kotlinx.serialization.Serializable
import uk.valledor.nomify.network.UniqueId

@Serializable
data class ProfileStatus(override val id: String,
                         val name: String,
                         val type: String) : UniqueId
