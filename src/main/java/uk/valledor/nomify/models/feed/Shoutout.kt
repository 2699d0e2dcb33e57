/*
 * Serializable generated feed item listing user profiles under an icon and title.
 */
package uk.valledor.nomify.models.feed

import kotlin.random.Random
import kotlinx.serialization.Serializable
import uk.valledor.nomify.models.core.User

@Serializable
data class Shoutout(
    override var icon: String,
    override var title: String,
    var prefix: String? = null,
    var body: String? = null,
    override var category: String? = null,
    val profiles: List<User>
) : FeedGeneratedItem {
    /**
     * Drawn fresh for each instance and left out of data-class equality, so equal shoutouts can
     * have different ids.
     */
    override val id: String = "GEN_ID_${Random.nextInt()}"
}
