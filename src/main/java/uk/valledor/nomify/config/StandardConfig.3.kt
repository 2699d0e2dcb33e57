package uk.valledor.nomify.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.joda.time.DateTime
import uk.valledor.nomify.utilities.DateTimeSerializer

@Serializable
data class StandardConfig(
    var show: Show,
    var labels: Labels,
    var permissions: ActivePermissions,
    var allMembers: ActiveMembers?,
    var nominations: Nominations?,
    var stars: Stars?,
    var awards: ActivePermissions
) {
    /**
     * The JSON key here is "is_active", while Stars reads "isActive".
     */
    @Serializable
    data class Nominations(
        @SerialName("is_active")
        var isActive: Boolean,
        var show: Show,
        var labels: Labels,
        var permissions: Permissions,
        var date: NominationDate,
        var awards: Awards
    ) {

        /**
         * Both bounds are exclusive. Reassigning start or end leaves isWithinDates stale, and
         * since it sits outside the constructor, equals ignores it while copy recomputes it at
         * copy time.
         */
        @Serializable
        data class NominationDate(
            @Serializable(with = DateTimeSerializer::class)
            var start: DateTime,
            @Serializable(with = DateTimeSerializer::class)
            var end: DateTime
        ) {
            // Evaluated once, when the object is created; not serialized.
            @Transient
            val isWithinDates: Boolean =
                DateTime.now().compareTo(start) > 0 && DateTime.now().compareTo(end) < 0
        }

        @Serializable
        data class Awards(
            var name: String,
            var description: String,
            var icon: String
        )
    }

    @Serializable
    data class Stars(
        var isActive: Boolean,
        var permissions: Permissions,
        var card: Card
    )
}
