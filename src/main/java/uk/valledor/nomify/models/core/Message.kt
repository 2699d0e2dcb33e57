/*
 * A serializable message whose "user" key holds only an ID wrapper; the full User, read from
 * "full_user", defaults to null and is mutable so it can be set afterwards.
 */
package uk.valledor.nomify.models.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime
import uk.valledor.nomify.models.misc.IDWrapper
import uk.valledor.nomify.utilities.DateTimeSerializer

@Serializable
data class Message(
    val id: String,
    @SerialName("user")
    val userId: IDWrapper,
    val message: String,
    val date: DateWrapper,
    @SerialName("full_user")
    var user: User? = null
) {
    /**
     * The date arrives as an object with a "created" field, which DateTimeSerializer turns into a
     * Joda DateTime.
     */
    @Serializable
    data class DateWrapper(
        @Serializable(with = DateTimeSerializer::class)
        val created: DateTime
    )
}
