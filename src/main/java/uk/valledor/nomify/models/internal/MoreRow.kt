/*
 * Lists the fixed rows of the More menu as enum constants. Each constant gives a display title
 * and, except PROFILE and LOGOUT, a drawable resource icon through the MoreItem interface.
 * MoreSectionHeader implements the same interface, so one MoreItem list can mix these rows with
 * section headers that carry their own text. The rows hold data only and have no behaviour.
 */
package uk.valledor.nomify.models.internal

import uk.valledor.nomify.R

/**
 * Declaration order sets each constant's ordinal and the order of values(), so adding or moving a
 * constant changes both for any code that relies on them.
 */
enum class MoreRow : MoreItem {
    /**
     * PROFILE and LOGOUT override only the title, so they use the icon that MoreItem provides by
     * default.
     */
    PROFILE {
        override val title = "Your Profile"
    },
    LOGOUT {
        override val title = "Log Out"
    },
    ADMIN_HOLIDAY {
        override val title = ""
        override val icon = R.drawable.ic_holiday_requests
    },
    ADMIN_AWARDS {
        override val title = "Awards"
        override val icon = R.drawable.ic_award_duo
    },
    ADMIN_DEPARTMENTS {
        override val title = "Departments"
        override val icon = R.drawable.ic_list
    },
    ADMIN_NOMINATIONS {
        override val title = "Nomination Settings"
        override val icon = R.drawable.ic_nomination_settings
    },
    ADMIN_LOCATIONS {
        override val title = "Company Locations"
        override val icon = R.drawable.ic_locations
    },
    APP_SETTINGS {
        override val title = "Global App Settings"
        override val icon = R.drawable.ic_mobile
    },
    COMPANY_SETTINGS {
        override val title = "Company Settings"
        override val icon = R.drawable.ic_company_settings
    },
    EMPLOYEE_ACCESS {
        override val title = "Employee Access"
        override val icon = R.drawable.ic_employee_access
    },
    REPORT_PROBLEM {
        override val title = "Report an App Problem"
        override val icon = R.drawable.ic_bug
    },
    DOCUMENTS {
        override val title = "My Documents"
        override val icon = R.drawable.ic_documents
    },
    CALENDAR_EXPORTS {
        override val title = ""
        override val icon = R.drawable.ic_calendar_export
    },
    REWARDS {
        override val title = "My Rewards"
        override val icon = R.drawable.ic_rewards
    },
    /**
     * Uses the same ic_rewards drawable as REWARDS, so changing that drawable changes both rows.
     */
    ADMIN_REWARDS {
        override val title = "Manage Rewards"
        override val icon = R.drawable.ic_rewards
    },
    TOIL {
        override val title = "Award Time Off in Lieu"
        override val icon = R.drawable.ic_calendar_plus
    },
    HOLIDAY_PLANNER {
        override val title = ""
        override val icon = R.drawable.ic_holiday_planner
    },
    NOTIFICATIONS {
        override val title = "Notifications"
        override val icon = R.drawable.ic_notifications
    },
    HELP {
        override val title = "Help"
        override val icon = R.drawable.ic_help
    },
    PRIVACY {
        override val title = "My Privacy"
        override val icon = R.drawable.ic_privacy
    },
    DATA_IMPORTS {
        override val title = "Import Data"
        override val icon = R.drawable.ic_file_import_duo
    },
    /**
     * Uses the same drawable as HOLIDAY_PLANNER.
     */
    HOLIDAY_TYPES {
        override val title = ""
        override val icon = R.drawable.ic_holiday_planner
    },
}
