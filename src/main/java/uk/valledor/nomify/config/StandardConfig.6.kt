package uk.valledor.nomify.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StandardConfig(
    val profile: Profile,
) {
    @Serializable
    data class Profile(
        @SerialName("is_active")
        var isActive: Boolean,
        var permissions: Permissions,
        var birthdays: Birthdays,
    ) {
        /**
         * announcebirthday and editEmail may be left out of the input; edit, delete and create are
         * required, or decoding fails.
         */
        @Serializable
        data class Permissions(
            var edit: Boolean,
            var delete: Boolean,
            var create: Boolean,
            var announcebirthday: Boolean = true,
            @SerialName("edit_email") var editEmail: Boolean = false,
        )

        /**
         * Neither field has a default, so both must be present.
         */
        @Serializable
        data class Birthdays(
            @SerialName("is_active") var isActive: Boolean,
            var year: Boolean
        )
    }
}
