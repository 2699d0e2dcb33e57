/*
 * Groups a list of articles under an id and name; kotlinx-serializable.
 */
package uk.valledor.nomify.models.misc

import kotlinx.serialization.Serializable

@Serializable
data class ArticleSection(
  var id: String,
  var name: String,
  var articles: List<Article>
)
