/*
 * Holds a star's creation time as a Joda DateTime, which DateTimeSerializer handles because
 * kotlinx.serialization has no built-in support for it.
 */
package uk.valledor.nomify.models.misc

import kotlinx.serialization.Serializable
import org.joda.time.DateTime
import uk.valledor.nomify.utilities.DateTimeSerializer

@Serializable
data class StarDate(
        @Serializable(with = DateTimeSerializer::class)
        val created: DateTime)
