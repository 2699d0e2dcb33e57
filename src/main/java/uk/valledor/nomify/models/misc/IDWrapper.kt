/*
 * Serializable holder that carries one string id.
 */
package uk.valledor.nomify.models.misc

import kotlinx.serialization.Serializable

@Serializable
data class IDWrapper(val id: String)
