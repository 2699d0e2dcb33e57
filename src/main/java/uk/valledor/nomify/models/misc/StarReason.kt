/*
 * Serializable value type that pairs an id string with reason text and an icon string.
 */
package uk.valledor.nomify.models.misc

import kotlinx.serialization.Serializable

@Serializable
data class StarReason(
    val id: String,
    val reason: String,
    val icon: String
)
