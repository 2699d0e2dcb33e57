/*
 * Serializable data class wrapping one message string for kotlinx.serialization.
 */
package uk.valledor.nomify.models.feed

import kotlinx.serialization.Serializable

@Serializable
data class ImportSummary(
    val message: String,
) {
}
