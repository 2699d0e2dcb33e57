/*
 * Allows deleting a comment when the session user is an admin or wrote it.
 */
package uk.valledor.nomify.utilities

import uk.valledor.nomify.models.core.Message
import uk.valledor.nomify.network.SessionData

object CommentPermissionHelper {

    fun canDelete(comment: Message): Boolean {
        return SessionData.isAdmin() || comment.userId.id == SessionData.user?.id
    }
}
