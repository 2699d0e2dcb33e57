/*
 * Serializable article author, nested in an article; name and avatar must both be non-null.
 */
package uk.valledor.nomify.models.misc

import kotlinx.serialization.Serializable

@Serializable
data class ArticleAuthor(
    var name: String,
    var avatar: String,
)
