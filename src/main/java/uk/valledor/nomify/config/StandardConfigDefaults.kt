package uk.valledor.nomify.config

import org.joda.time.DateTime

/**
 * These shared instances back several sections at once: people, policy and assets.
 */
private val defaultActive = StandardConfig.Active(workWithNomi = true)
private val defaultPermissions = StandardConfig.Permissions(admin = true, staff = true, watcher = true)
/**
 * holiday, toil and attendance all point to this one object. nominations also reuses
 * defaultPermissions.
 */
private val defaultActivePermissions = StandardConfig.ActivePermissions(active = true, permissions = defaultPermissions)

/**
 * These defaults are used when the stored config can't be loaded, and by Config.clear. They enable
 * every feature and grant nearly every permission.
 */
fun StandardConfig.Companion.getDefault(): StandardConfig {
    // nominationDate takes the current time when this runs, so start and end are equal and differ
    // between calls. The Holiday permissions are positional: the first three are true and the last
    // two false. Entitlement is bounded to 0..365, start is month 1, and every palette list is
    // empty.
    return StandardConfig(
        enableFullConfig = true,
        nominations = StandardConfig.Nominations(
            disabled = false,
            show = StandardConfig.Nominations.Show(people = true, awards = true),
            labels = StandardConfig.Nominations.Labels("Description"),
            permissions = defaultPermissions,
            nominationDate = StandardConfig.Nominations.NominationDate(DateTime(), DateTime()),
            awards = StandardConfig.Nominations.Awards("Awards", "", "")
        ),
        stars = StandardConfig.Stars(
            disabled = false,
            permissions = StandardConfig.Stars.Permissions(
                staff = true,
                watcher = true,
                admin = true,
                award = true
            ),
            card = StandardConfig.Stars.Card(disabled = false)
        ),
        profile = StandardConfig.Profile(
            disabled = false,
            show = StandardConfig.Profile.Show(onboard = true, showNominaddress = true),
            permissions = StandardConfig.Profile.Permissions(
                createSubProfile = true,
                editProfile = true,
                editContract = true,
                viewAddress = true
            )
        ),
        people = defaultActive,
        feed = StandardConfig.Feed(active = true, show = StandardConfig.Feed.Show(feedHeader = false)),
        holiday = defaultActivePermissions,
        toil = defaultActivePermissions,
        attendance = defaultActivePermissions,
        policy = defaultActive,
        more = StandardConfig.More(
            active = true,
            menu = StandardConfig.More.Menu(
                admin = StandardConfig.More.Menu.Admin(
                    nominationManager = true,
                    picker = true,
                    manageUsers = true,
                    hrHistory = true,
                    shifts = true
                ),
                customAdded = emptyList(),
                customHidden = emptyList()
            )
        ),
        user = StandardConfig.People(true, true),
        holidayApi = StandardConfig.Holiday(
            active = true,
            permissions = StandardConfig.Holiday.Permissions(true, true, true, false, false),
            entitlement = StandardConfig.Holiday.Entitlement(min = 0, max = 365),
            start = StandardConfig.Holiday.Start(month = 1)
        ),
        assets = defaultActive,
        notifications = StandardConfig.Notifications(
            permissions = StandardConfig.Notifications.Permissions(true, true)
        ),
        color = StandardConfig.Color(
            palette = StandardConfig.Color.RGB(
                primary = StandardConfig.Color.RGB.Primary(
                    primary = emptyList(),
                    onPrimary = emptyList(),
                    inverse = emptyList()
                ),
                primaryContainer = StandardConfig.Color.RGB.Palette(
                    container = emptyList(),
                    onContainer = emptyList(),
                    inverseContainer = emptyList()
                ),
                secondaryContainer = StandardConfig.Color.RGB.Palette(
                    container = emptyList(),
                    onContainer = emptyList(),
                    inverseContainer = emptyList()
                ),
                secondary = emptyList(),
                onSecondary = emptyList(),
                tertiary = emptyList(),
                onTertiary = emptyList()
            ),
            theme = StandardConfig.Color.Theme(
                id = "" // Default
            )
        )
    )
}
