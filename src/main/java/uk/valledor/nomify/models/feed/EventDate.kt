/*
 * Serializable record of an event's created, updated and scheduled times, each converted through
 * DateTimeSerializer; the scheduled time is read and written under the key "when".
 */
package uk.valledor.nomify.models.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime
import uk.valledor.nomify.utilities.DateTimeSerializer

@Serializable
data class EventDate(
    @Serializable(with = DateTimeSerializer::class)
    val created: DateTime,
    @Serializable(with = DateTimeSerializer::class)
    val updated: DateTime,

    @Serializable(with = DateTimeSerializer::class)
    @SerialName("when")
    var eventDate: DateTime,
) {
    companion object {
        /**
         * Sets all three fields to the current instant, because Joda's no-argument DateTime
         * constructor means now.
         */
        fun makeEmpty(): EventDate = EventDate(
            DateTime(),
            DateTime(),
            DateTime(),
        )
    }
}
