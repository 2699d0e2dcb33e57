/*
 * Serializable award with a required id and name; summary and image are optional and default to
 * null.
 */
package uk.valledor.nomify.models.nominations

import kotlinx.serialization.Serializable
import uk.valledor.nomify.network.UniqueId

@Serializable
data class Award(override val id: String, var name : String,
                  var summary: String? = null, var image: String? = null) : UniqueId
