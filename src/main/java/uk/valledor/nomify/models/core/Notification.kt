package uk.valledor.nomify.models.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime
import uk.valledor.nomify.utilities.DateTimeSerializer

/**
 * route names a Navigator.Location; resourceId is what putRead marks as read.
 */
@Serializable
data class Notification(
    val id: String,
    @SerialName("resource_id")
    val resourceId: String,
    val title: String,
    val description: String? = null,
    @Serializable(with = DateTimeSerializer::class)
    val time: DateTime,
    val author: User? = null,
    @SerialName("is_read")
    var isRead: Boolean = false,
    val route: String? = null,
)
