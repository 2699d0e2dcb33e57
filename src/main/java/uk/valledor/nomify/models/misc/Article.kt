/*
 * Serializable article record; id and title are required, while every other field may be null.
 */
package uk.valledor.nomify.models.misc

import kotlinx.serialization.Serializable

@Serializable
data class Article(
    var id: String,
    var title: String,
    var body: String?,
    var url: String?,
    var image: String?,
    var author: ArticleAuthor?,
)
