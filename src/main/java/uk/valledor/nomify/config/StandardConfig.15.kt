package uk.valledor.nomify.config

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails if any key is missing.
 */
@Serializable
class StandardConfig(
    val color: Color,

    ) {

    @Serializable
    class Color(
        val rgb: RGB,
        val hex: HEX,
    ) {
        /**
         * Color lists have no enforced length or range; decoding accepts any number of components.
         */
        @Serializable
        data class RGB(
            val primary: Primary,
            val background: Palette,
            val text: Palette,
            val error : List<Double>,
            val star : List<Double>,
            val success : List<Double>,
            val warning : List<Double>,

        ) {

            @Serializable
            data class Primary(
                var default: List<Double>,
                var medium: List<Double>,
                var dark: List<Double>,
            )

            @Serializable
            data class Palette(
                var light: List<Double>,
                var medium: List<Double>,
                var dark: List<Double>,
            )
        }

    }
}
