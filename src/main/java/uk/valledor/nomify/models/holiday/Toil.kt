/*
 * A serializable Toil record holding its amount, reason, year, awarding user and nested creation
 * date.
 */
package uk.valledor.nomify.models.holiday

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.utilities.DateTimeSerializer

@Serializable
data class Toil(
    var id: String,
    var amount: String,
    var reason: String,
    @SerialName("awarded_by")
    var awardedby: User,
    var year: String,
    var date: Date
) {
    /**
     * Joda DateTime has no built-in kotlinx serializer, so the created timestamp goes through
     * DateTimeSerializer.
     */
    @Serializable
    data class Date(
        @Serializable(with = DateTimeSerializer::class)
        var created: DateTime
    )
}
