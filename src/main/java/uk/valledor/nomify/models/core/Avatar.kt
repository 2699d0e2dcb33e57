/*
 * Serializable avatar record whose url picks a stored image size, otherwise a URL built from the
 * id.
 */
package uk.valledor.nomify.models.core

import kotlinx.serialization.Serializable

import uk.valledor.nomify.network.SessionData
import uk.valledor.nomify.network.UniqueId

@Serializable
data class Avatar(
    override val id: String,
    val small: String? = null,
    val medium: String? = null,
    val large: String? = null,
) : UniqueId {

    val url: String
        get() = medium ?: large ?: small ?: generateUrl() ?: ""

    private fun generateUrl(): String? {
        // Ids with this marker live in the shared avatar folder, all others per company
        if (id.contains("720581625")) {
            return "https://www.app-host.example/assets/images/avatars/medium/${id}.png"
        }
        return SessionData.company?.id?.let {
            "https://www.app-host.example/assets/images/company/${it}/avatars/$id.png"
        }
    }
}
