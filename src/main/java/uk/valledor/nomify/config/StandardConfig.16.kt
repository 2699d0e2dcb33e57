package uk.valledor.nomify.config

import kotlinx.serialization.Serializable

@Serializable
class StandardConfig {

    /**
     * Private constructor properties are still serialized; their names are the keys.
     */
    @Serializable
    class Color(private var rgb: RGB, private var theme: Theme) {

        @Serializable
        data class Theme(var id: String)

        /**
         * Primary and Palette must also be serializable for this to compile.
         */
        @Serializable
        class RGB(
            var primary: Primary,
            var background: Palette,
            var text: Palette,
            var error: List<Double>,
            var star: List<Double>,
            var success: List<Double>,
            var warning: List<Double>
        )
    }

}
