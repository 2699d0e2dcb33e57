/*
 * Serializable feedback form holding its questions; description defaults to null when absent.
 */
package uk.valledor.nomify.models.misc

import kotlinx.serialization.Serializable

@Serializable
data class Feedback(
    val id: String,
    val name: String,
    val description: String? = null,
    val questions: List<FeedbackQuestion>
)
