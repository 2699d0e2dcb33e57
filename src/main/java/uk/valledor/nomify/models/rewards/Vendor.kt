/*
 * Serializable vendor record whose equality and hash use only id and name, so two vendors with
 * different website or logo values still compare equal.
 */
package uk.valledor.nomify.models.rewards

import kotlinx.serialization.Serializable

@Serializable
data class Vendor(
    val id: String,
    var name: String,
    var website: String? = null,
    var logo: String? = null
) {
    override fun equals(other: Any?): Boolean {
        val otherVendor = other as? Vendor ?: return false
        return (otherVendor.id == id && otherVendor.name == name)
    }

    override fun hashCode(): Int {
        return id.hashCode() * 31 + name.hashCode()
    }
}
