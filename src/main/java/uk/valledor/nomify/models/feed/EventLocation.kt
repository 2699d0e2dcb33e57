/*
 * Serializable event place with a required name and postcode; coordinates are optional and default
 * to null.
 */
package uk.valledor.nomify.models.feed

import kotlinx.serialization.Serializable

@Serializable
data class EventLocation(
    var name: String,
    var postcode: String,
    var latitude: Double? = null,
    var longitude: Double? = null,
) {
    companion object {
        /**
         * Placeholder with blank name and postcode and no coordinates.
         */
        val NONE = EventLocation(
            "",
            "",
        )
    }
}
