/*
 * Lists the fixed rows of a profile admin menu, each pairing a display title with a drawable
 * resource for its icon through the ProfileAdminRowValues contract. Several rows share one icon,
 * so icon does not identify a row; use the enum constant. title is a var, so changing it on one
 * constant changes it for every use of that row in the process.
 */
package uk.valledor.nomify.fragments.profile

import uk.valledor.nomify.R

enum class ProfileAdminRow(
        override var title: String,
        override val icon: Int
) : ProfileAdminRowValues {

    PERMISSIONS(
            title = "Permissions",
            icon = R.drawable.ic_user_admin
    ),
    MANAGER(
            title = "Set as Manager",
            icon = R.drawable.ic_user_manager
    ),
    ADMIN(
            title = "Set as Admin",
            icon = R.drawable.ic_user_shield
    ),
    DEACTIVATE(
            title = "Deactivate",
            icon = R.drawable.ic_user_lock
    ),

    HOLIDAY(
            title = "Holiday Settings",
            icon = R.drawable.ic_user_holiday
    ),
    HOLIDAY_BOOK(
            title = "Book Holidays",
            icon = R.drawable.ic_user_holiday
    ),

    EDIT(
            title = "Edit Profile",
            icon = R.drawable.ic_user_edit
    ),
    HOLIDAY_APPROVEES(
            title = "Holiday Approvees",
            icon = R.drawable.ic_user_admin
    ),
    DATES(
            title = "Dates",
            icon = R.drawable.ic_user_holiday
    ),

    PASSWORD(
            title = "Change Password",
            icon = R.drawable.ic_user_shield
    ),
    PRIVACY(
            title = "Privacy Settings",
            icon = R.drawable.ic_user_lock
    ),
    STATUS(
            title = "Set Status",
            icon = R.drawable.ic_user_admin
    )
}
