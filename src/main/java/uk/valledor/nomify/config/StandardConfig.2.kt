package uk.valledor.nomify.config

import kotlinx.serialization.Serializable

@Serializable
class StandardConfig(
    private var awards: ActivePermissions
) {

    @Serializable
    data class Nominations(
        var isActive: Boolean,
        var show: Show,
        var labels: Labels,
        var permissions: Permissions,
        var date: NominationDate,
        var awards: Awards
    ) {

        // Whether awards and nominations are shown
        @Serializable
        data class Show(
            var award: Boolean,
            var nomination: Boolean
        )

        @Serializable
        data class Labels(
            var nomination: String
        )
    }
}
