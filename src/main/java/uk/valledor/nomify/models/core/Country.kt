/*
 * Serializable country record whose string form is only its name, omitting iso2.
 */
package uk.valledor.nomify.models.core

import kotlinx.serialization.Serializable

@Serializable
data class Country(var name: String, var iso2: String) {
    override fun toString(): String {
        return name
    }
}
