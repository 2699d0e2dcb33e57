/*
 * Serializable value type that holds integer star and point counts together.
 */
package uk.valledor.nomify.models.misc

import kotlinx.serialization.Serializable

@Serializable
data class Stats (
    val stars: Int,
    val points: Int
)
