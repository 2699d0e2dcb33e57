/*
 * Serializable questionnaire feed item; the JSON key resource_id fills resourceId.
 */
package uk.valledor.nomify.models.feed

import kotlin.random.Random
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FeedQuestionnaire(
    override var icon: String,
    override var title: String,
    var body: String? = null,
    @SerialName("resource_id")
    var resourceId: String,
    override var category: String? = null,
): FeedGeneratedItem {
    /**
     * A fresh random id per instance; declared outside the constructor, so equals and copy ignore
     * it.
     */
    override val id: String = "GEN_ID_${Random.nextInt()}"
}
