/*
 * Builds the fallback StandardConfig, marked isDefault, which Config uses when the saved file
 * cannot be read and when clear resets the cache. The private top-level values are created once
 * and handed to every call. Each getDefault result is a new outer object, but its leaderboard,
 * points, rewards, awards, posts, events and nominations permissions are the very same instances
 * across calls. Sections such as stars, profile, holiday and color are built fresh each time.
 */
package uk.valledor.nomify.config

import org.joda.time.DateTime

/**
 * These shared instances back several sections at once: leaderboard, points and rewards.
 */
private val defaultActive = StandardConfig.Active(isActive = true)
/**
 * Grants edit, delete and create. It is the Permissions type shared with defaultActivePermissions;
 * Stars and Profile use their own nested Permissions types, so they are built separately below.
 */
private val defaultPermissions = StandardConfig.Permissions(edit = true, delete = true, create = true)
/**
 * awards, posts and events all point to this one object. nominations also reuses
 * defaultPermissions.
 */
private val defaultActivePermissions = StandardConfig.ActivePermissions(isActive = true, permissions = defaultPermissions)

/**
 * Every section starts active. The admin menu enables all five entries, both notification
 * permissions are true, and People gets two positional trues. The company and app menu lists are
 * empty, and the feed's logoTwo flag is off. Example: two calls give different StandardConfig
 * objects and different nomination dates, yet their awards fields refer to one shared
 * ActivePermissions object.
 */
fun StandardConfig.Companion.getDefault(): StandardConfig {
    // The nomination date takes the current time when this runs, so start and end are equal and
    // differ between calls. The Holiday permissions are positional: the first three are true and the last
    // two false. Entitlement is bounded to 0..365, start is month 1, and every palette list is
    // empty.
    return StandardConfig(
        isDefault = true,
        nominations = StandardConfig.Nominations(
            isActive = true,
            show = StandardConfig.Nominations.Show(award = true, nomination = true),
            labels = StandardConfig.Nominations.Labels("Description"),
            permissions = defaultPermissions,
            date = StandardConfig.Nominations.NominationDate(DateTime(), DateTime()),
            awards = StandardConfig.Nominations.Awards("Awards", "", "")
        ),
        stars = StandardConfig.Stars(
            isActive = true,
            permissions = StandardConfig.Stars.Permissions(
                edit = true,
                delete = true,
                create = true
            ),
            card = StandardConfig.Stars.Card(isInverted = false)
        ),
        profile = StandardConfig.Profile(
            isActive = true,
            show = StandardConfig.Profile.Show(name = true, department = true),
            permissions = StandardConfig.Profile.Permissions(
                edit = true,
                delete = true,
                create = true
            )
        ),
        leaderboard = defaultActive,
        feed = StandardConfig.Feed(isActive = true, show = StandardConfig.Feed.Show(logoTwo = false)),
        awards = defaultActivePermissions,
        posts = defaultActivePermissions,
        events = defaultActivePermissions,
        points = defaultActive,
        more = StandardConfig.More(
            isActive = true,
            menu = StandardConfig.More.Menu(
                admin = StandardConfig.More.Menu.Admin(
                    awards = true,
                    departments = true,
                    holiday = true,
                    nominations = true,
                    rewards = true
                ),
                company = emptyList(),
                app = emptyList()
            )
        ),
        people = StandardConfig.People(true, true),
        holiday = StandardConfig.Holiday(
            isActive = true,
            permissions = StandardConfig.Holiday.Permissions(true, true, true, false, false),
            entitlement = StandardConfig.Holiday.Entitlement(min = 0, max = 365),
            start = StandardConfig.Holiday.Start(month = 1)
        ),
        rewards = defaultActive,
        notifications = StandardConfig.Notifications(
            permissions = StandardConfig.Notifications.Permissions(true, true)
        ),
        color = StandardConfig.Color(
            rgb = StandardConfig.Color.RGB(
                primary = StandardConfig.Color.RGB.Primary(
                    default = emptyList(),
                    medium = emptyList(),
                    dark = emptyList()
                ),
                background = StandardConfig.Color.RGB.Palette(
                    light = emptyList(),
                    medium = emptyList(),
                    dark = emptyList()
                ),
                text = StandardConfig.Color.RGB.Palette(
                    light = emptyList(),
                    medium = emptyList(),
                    dark = emptyList()
                ),
                error = emptyList(),
                star = emptyList(),
                success = emptyList(),
                warning = emptyList()
            ),
            theme = StandardConfig.Color.Theme(
                id = "" // Default
            )
        )
    )
}
