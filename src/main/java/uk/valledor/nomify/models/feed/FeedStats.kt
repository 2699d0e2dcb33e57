/*
 * Serializable holder of two counts, actions and comments, both required when decoded.
 */
package uk.valledor.nomify.models.feed

import kotlinx.serialization.Serializable

@Serializable
data class FeedStats(
    val actions: Int,
    val comments: Int,
)
