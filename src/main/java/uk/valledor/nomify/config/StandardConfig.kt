package uk.valledor.nomify.config

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from the input and take these values; the rest are
 * required, and decoding fails without them.
 */
@Serializable
data class StandardConfig(
    var isDefault: Boolean = false,
    var nominations: Nominations,
    var stars: Stars,
    var profile: Profile,
    var leaderboard: Active,
    var feed: Feed,
    var awards: ActivePermissions,
    var posts: ActivePermissions,
    var events: ActivePermissions,
    var points: Active,
    var more: More,
    var people: People,
    var holiday: Holiday,
    var rewards: Active,
    var notifications: Notifications = Notifications(
        Notifications.Permissions(true, true)
    ),
    var locations: Active = Active(true),
    var comments: Active = Active(true),
    var messages: Active = Active(true),
    var color: Color
) {

    /**
     * Every field here is required, so partial nominations data fails decoding.
     */
    @Serializable
    class Nominations(
        var isActive: Boolean,
        var show: Show,
        var labels: Labels,
        var permissions: Permissions,
        var date: NominationDate,
        var awards: Awards
    )
}
