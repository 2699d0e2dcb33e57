/*
 * Serializable conversation whose construction links each message to its sender among the
 * conversation's users.
 */
package uk.valledor.nomify.models.core

import kotlinx.serialization.Serializable

@Serializable
data class Conversation(
    val id: String,
    var users: List<User>,
    var messages: List<Message>
) {
    init {
        for (i in messages.indices) {
            // A message whose userId's id matches no user gets a null user. This runs only at
            // construction, so later reassigning users or messages does not relink them.
            messages[i].user = users.find { it.id == messages[i].userId.id }
        }
    }
}
