/*
 * Serializable feed item holding NoticeItem entries with an icon, a title and an optional
 * category.
 */
package uk.valledor.nomify.models.feed

import kotlin.random.Random
import kotlinx.serialization.Serializable

@Serializable
data class Notice(
    override var icon: String,
    override var title: String,
    override var category : String? = null,
    val notices: List<NoticeItem>,
) : FeedGeneratedItem{
    /**
     * Drawn randomly per instance, outside the constructor, so equals ignores it and copy draws a
     * new one.
     */
    override val id: String = "GEN_ID_" + Random.nextInt()
}
