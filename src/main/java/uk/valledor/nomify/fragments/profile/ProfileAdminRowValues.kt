/*
 * Declares the title and icon that each profile admin row supplies.
 */
package uk.valledor.nomify.fragments.profile

interface ProfileAdminRowValues {
    var title: String
    val icon: Int
}
