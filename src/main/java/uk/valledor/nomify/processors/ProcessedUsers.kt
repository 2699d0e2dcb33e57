package uk.valledor.nomify.processors

import uk.valledor.nomify.models.core.User

/**
 * Contains:
 *  - List of Lists of Users, each of which contains the users for a specific initial.
 *  - List of names, where each string represents the initial for the corresponding list at the same position in items
 */
data class ProcessedUsers(val items: List<List<User>>, val names: List<String>)
