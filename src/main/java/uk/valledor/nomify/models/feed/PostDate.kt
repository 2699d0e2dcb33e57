/*
 * Holds created and updated timestamps that are serialized through DateTimeSerializer, with a
 * factory that stamps both with the current time.
 */
package uk.valledor.nomify.models.feed

import kotlinx.serialization.Serializable
import org.joda.time.DateTime
import uk.valledor.nomify.utilities.DateTimeSerializer

@Serializable
data class PostDate(
    @Serializable(DateTimeSerializer::class) val created: DateTime,
    @Serializable(DateTimeSerializer::class) val updated: DateTime,
) {
    companion object {
        fun makeEmpty(): PostDate {
            // Each no-argument Joda DateTime is the current instant in the default zone, so the
            // two values can differ slightly.
            return PostDate(created = DateTime(), updated = DateTime())
        }
    }
}
