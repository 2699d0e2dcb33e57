/*
 * Serializable star record linking a recipient and a user with a reason, a creation date and an
 * optional message.
 */
package uk.valledor.nomify.models.misc

import kotlinx.serialization.Serializable
import uk.valledor.nomify.models.core.Message
import uk.valledor.nomify.models.core.User

@Serializable
data class Star(val id: String,
                val recipient: User,
                val user: User,
                val reason: StarReason,
                val date: StarDate,
                val message: Message?)
