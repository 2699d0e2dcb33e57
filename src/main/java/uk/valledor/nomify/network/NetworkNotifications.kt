/*
 * Wraps the notifications endpoint for listing notifications, reading the unread count, marking
 * items read and resetting the count. Nothing is cached, so each call issues a request and passes
 * the result straight to its handler.
 */
package uk.valledor.nomify.network

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import uk.valledor.corenetwork.HTTP
import uk.valledor.corenetwork.NetworkCore
import uk.valledor.nomify.models.core.Notification
import uk.valledor.nomify.models.core.NotificationCount
import uk.valledor.nomify.models.internal.NetworkResult

class NetworkNotifications(core: NetworkCore, path: String) : NetworkEndpoint(core, path) {
    fun get(
        resultHandler: (NetworkResult<List<Notification>>) -> Unit
    ) {
        request(ListSerializer(Notification.serializer()),
            resultHandler = resultHandler)
    }

    fun getUnreadCount(
        resultHandler: (NetworkResult<NotificationCount>) -> Unit
    ) {
        request(NotificationCount.serializer(),
            "count",
            resultHandler = resultHandler)
    }

    fun putRead(
        resourceId: String,
        resultHandler: (NetworkResult<Boolean>) -> Unit
    ) {
        // Marking one item read uses "read/" plus the id, for example "read/5". The reply is only
        // a success Boolean.
        request(Boolean.serializer(),
            "read/$resourceId", method = HTTP.Method.PUT,
            resultHandler = resultHandler)
    }

    fun putUnreadCountReset(
        resultHandler: (NetworkResult<Boolean>) -> Unit
    ) {
        request(Boolean.serializer(),
            "reset", method = HTTP.Method.PUT,
            resultHandler = resultHandler)
    }

}
