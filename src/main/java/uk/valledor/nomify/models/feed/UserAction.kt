/*
 * Serializable record pairing an identifier string with a user.
 */
package uk.valledor.nomify.models.feed

import kotlinx.serialization.Serializable
import uk.valledor.nomify.models.core.User

@Serializable
data class UserAction(val id: String, val user: User)
