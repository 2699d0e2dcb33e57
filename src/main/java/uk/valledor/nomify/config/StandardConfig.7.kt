package uk.valledor.nomify.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import uk.valledor.nomify.models.internal.Link

@Serializable
data class StandardConfig(
    var notifications: Notifications
) {
    /**
     * Only is_active, show and permissions must be present; any other missing key takes its
     * default, so avatars, pictures and status read as off.
     */
    @Serializable
    data class Profile(
        @SerialName("is_active") val isActive: Boolean,
        val show: Show,
        val permissions: Permissions,
        val avatars: Boolean = false,
        val pictures: Boolean = false,
        val birthdays: Birthdays = Birthdays(),
        val status: Boolean = false
    )

    @Serializable
    data class More(
        @SerialName("is_active") var isActive: Boolean,
        var menu: Menu,
    ) {
        /**
         * A missing company_settings decodes with all five flags off, while help, policies and
         * privacy default on.
         */
        @Serializable
        data class Menu(
            var admin: Admin,
            var company: List<Link>,
            var app: List<Link>,
            @SerialName("company_settings") var companySettings: CompanySettings = CompanySettings(
                false,
                false,
                false,
                false,
                false
            ),
            var notifications: Boolean = false,
            var help: Boolean = true,
            var policies: Boolean = true,
            var privacy: Boolean = true,
        )
    }
}
