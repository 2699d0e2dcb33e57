/*
 * Serializable link record exposed as a UniqueId.
 */
package uk.valledor.nomify.models.holiday

import kotlinx.serialization.Serializable
import uk.valledor.nomify.network.UniqueId

@Serializable
data class ExportLink(
    val link: String,
    val name: String,
    val tag: String
): UniqueId {
    /**
     * Tag and link are joined with no separator, so tag "x" and link "y" give the id "xy".
     */
    override val id: String get() = "$tag$link"
}
