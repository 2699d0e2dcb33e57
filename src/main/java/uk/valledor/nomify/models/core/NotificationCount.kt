/*
 * A response model carrying a single integer count of notifications.
 */
package uk.valledor.nomify.models.core

import kotlinx.serialization.Serializable

@Serializable
data class NotificationCount(val count: Int)
