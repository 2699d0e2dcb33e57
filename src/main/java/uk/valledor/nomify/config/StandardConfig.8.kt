package uk.valledor.nomify.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import uk.valledor.nomify.models.internal.Link

@Serializable
class StandardConfig {
    /**
     * Each section defaults to null, so input omitting a section still decodes.
     */
    private var nominations: Nominations? = null
    private var awards: ActivePermissions? = null
    private var holiday: Holiday? = null
    private var rewards: Active? = null

    /**
     * Fields without defaults, here and in sibling classes, are required keys; decoding fails when
     * one is absent.
     */
    @Serializable
    data class Holiday(
        var approve: Boolean,
    )

    @Serializable
    data class Active(
        var active: Boolean,
    )

    @Serializable
    data class ActivePermissions(
        var active: Boolean,
        var permissions: Permissions,
    ) {
        @Serializable
        data class Permissions(
            var admin: Boolean,
            var mod: Boolean,
        )
    }

    @Serializable
    data class Nominations(
        var active: Boolean,
        var permissions: Permissions,
        var review: Boolean,
    ) {
        /**
         * Same shape as ActivePermissions.Permissions but a separate type.
         */
        @Serializable
        data class Permissions(
            var admin: Boolean,
            var mod: Boolean,
        )
    }

    @Serializable
    class More {
        private var menu: Menu? = null

        @Serializable
        data class Menu(
            private var admin: Admin? = null,
            private var app: List<Link>? = null,
        ) {
            @Serializable
            data class Admin(
                var awards: Boolean,
                var departments: Boolean,
                var holiday: Boolean,
                var nominations: Boolean,
                var rewards: Boolean,
            )

            /**
             * Only import has a default, so input lacking it decodes as false; the other four keys
             * stay required.
             */
            @Serializable
            data class CompanySettings(
                var app: Boolean,
                var general: Boolean,
                var access: Boolean,
                var theme: Boolean,
                @SerialName("import")
                var import: Boolean = false,
            )
        }
    }
}
