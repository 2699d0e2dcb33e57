/*
 * Mutable serializable record holding a count, a list of users, body text and an optional route.
 */
package uk.valledor.nomify.models.feed

import kotlinx.serialization.Serializable
import uk.valledor.nomify.models.core.User

@Serializable
data class NoticeItem(var count: Int, var profiles: MutableList<User>, var body: String, var route: String?)
