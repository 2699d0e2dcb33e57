package uk.valledor.nomify.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import uk.valledor.nomify.models.internal.Link

/**
 * Each section is optional. A payload without "MORE", "PEOPLE" or "HOLIDAY" decodes with that
 * section null.
 */
@Serializable
class StandardConfig(
    @SerialName("MORE")
    private val more: More? = null,
    @SerialName("PEOPLE")
    private val people: People? = null,
    @SerialName("HOLIDAY")
    private val holiday: Holiday? = null,
) {
    @Serializable
    class More(@SerialName("is_active") val isActive: Boolean, val menu: Menu) {
        /**
         * admin, company and app must be present. Absent flags decode as true.
         */
        @Serializable
        class Menu(
            val admin: Admin,
            val company: List<Link>,
            val app: List<Link>,
            @SerialName("company_settings") val companySettings: CompanySettings = CompanySettings(),
            val notifications: Boolean = true,
            val help: Boolean = true,
            val policies: Boolean = true,
            val privacy: Boolean = true,
        )

        companion object
    }

    @Serializable
    data class People(@SerialName("is_active") var isActive: Boolean, var prereg: Boolean) {
        companion object
    }

    @Serializable
    class Holiday(
        private var isActive: Boolean,
        private var permissions: Permissions,
        private var entitlement: Entitlement,
        private var start: Start,
        private var requiresCancelApproval: Boolean = true,
        private var toil: Boolean = true,
        private var planner: Boolean = true,
        private var allowOverbooking: Boolean = false,
        private var managerCanApprove: Boolean = false,
        private var export: Boolean = false,
        private var rollover: Rollover = Rollover(0),
        private var customLeaveTypes: Boolean = false,
    ) {
        companion object
    }
}
