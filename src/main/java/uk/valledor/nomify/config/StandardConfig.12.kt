package uk.valledor.nomify.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class StandardConfig {

    @Serializable
    class Holiday

    /**
     * A missing "show" entry decodes as Show(false); "is_active" is required.
     */
    @Serializable
    data class Feed(
        @SerialName("is_active") var isActive: Boolean,
        var show: Show = Show(false)
    ) {
        @Serializable
        data class Show(
            @SerialName("logo_two") var logoTwo: Boolean,
        )
    }

    /**
     * Stays null when the input has no "feed" entry.
     */
    private var feed: Feed? = null

}
