/*
 * Serializable record pairing an id string with a domain string; both are required, non-null
 * fields.
 */
package uk.valledor.nomify.models.misc

import kotlinx.serialization.Serializable

@Serializable
data class Domain(
    val id: String,
    val domain: String
)
