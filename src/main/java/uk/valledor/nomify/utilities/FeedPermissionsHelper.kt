/*
 * Combines checks of the signed-in user and the standard configuration: whether the user authored
 * the item, whether the item is from the company and the user is an admin, and per-type config
 * flags for posts and events. Editing and deleting need a user match and the matching flag,
 * viewing actioned users needs only the user match, and creating needs only config.
 */
package uk.valledor.nomify.utilities

import uk.valledor.nomify.config.Config
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.models.feed.Event
import uk.valledor.nomify.models.feed.FeedContentItem
import uk.valledor.nomify.models.feed.Post
import uk.valledor.nomify.network.SessionData

/**
 * Checks what the signed-in user may do with feed content (posts and events).
 */
object FeedPermissionsHelper {

    fun canEdit(item: FeedContentItem): Boolean {
        // The non-null check on the author id stops a signed-out session and an authorless item
        // matching as two nulls.
        val isOwner = item.user?.id != null && item.user?.id == SessionData.user?.id
        val isAdminCompany = item.isFromCompany && SessionData.user?.isAdmin ?: false
        // An item that is neither a Post nor an Event gets false here, so it cannot be edited.
        val hasPermission = (item is Post && Config.standard.posts.permissions.edit) ||
                (item is Event && Config.standard.events.permissions.edit)
        return (isOwner || isAdminCompany) && hasPermission
    }

    fun canDelete(item: FeedContentItem): Boolean {
        val isOwner = item.user?.id != null && item.user?.id == SessionData.user?.id
        val isAdminCompany = item.isFromCompany && SessionData.user?.isAdmin ?: false
        val hasPermission = (item is Post && Config.standard.posts.permissions.delete) ||
                (item is Event && Config.standard.events.permissions.delete)
        return (isOwner || isAdminCompany) && hasPermission
    }

    fun canViewActionedUsers(item: FeedContentItem): Boolean {
        val isOwner = item.user?.id != null && item.user?.id == SessionData.user?.id
        val isAdminCompany = item.isFromCompany && SessionData.user?.isAdmin ?: false
        return isOwner || isAdminCompany
    }

    fun canCreatePost() : Boolean {
        return Config.standard.posts.isActive && Config.standard.posts.permissions.create
    }

    fun canCreateEvent() : Boolean {
        return Config.standard.events.isActive && Config.standard.events.permissions.create
    }
}
