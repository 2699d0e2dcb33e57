/*
 * Holds a named theme that kotlinx.serialization can encode and decode, with three primary color
 * shades each stored as a list of doubles.
 */
package uk.valledor.nomify.models.misc

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ThemeSettings(
    val id: String,
    val name: String,
    val colors: ThemeColors
) {
    /**
     * SerialName ties each property to a dotted key, so the JSON must use those exact key names.
     */
    @Serializable
    data class ThemeColors(
        @SerialName("color.rgb.primary.default")
        val primary: List<Double>,
        @SerialName("color.rgb.primary.medium")
        val primaryMedium: List<Double>,
        @SerialName("color.rgb.primary.dark")
        val primaryDark: List<Double>
    )
}
