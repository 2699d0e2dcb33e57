package uk.valledor.nomify.config

import kotlinx.serialization.Serializable

/**
 * With no defaults, decoding fails when any field is missing from the input.
 */
@Serializable
class StandardConfig(

    var notifications: Notifications

) {
    companion object {

    }


    @Serializable
    data class Notifications(
        var permissions: Permissions
    ) {
        companion object {

        }

        @Serializable
        data class Permissions(
            var mobile: Boolean,
            var email: Boolean
        ) {
            companion object {

            }
        }
    }

    /**
     * This is a different type from Notifications.Permissions, so qualify the name wherever both
     * are visible.
     */
    @Serializable
    data class Permissions(
        var edit: Boolean,
        var delete: Boolean,
        var create: Boolean
    ) {
        companion object {

        }

    }

}
