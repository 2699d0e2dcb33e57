/*
 * Holds a reward's expiry time as a Joda DateTime, which DateTimeSerializer converts during
 * serialization.
 */
package uk.valledor.nomify.models.rewards

import kotlinx.serialization.Serializable
import org.joda.time.DateTime
import uk.valledor.nomify.utilities.DateTimeSerializer

@Serializable
data class RewardDate(@Serializable(with = DateTimeSerializer::class) val expiry: DateTime)
