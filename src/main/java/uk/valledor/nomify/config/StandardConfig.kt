/*
 * Describes the app's feature settings as one tree of serializable classes that
 * kotlinx.serialization decodes and encodes as a unit. Each section groups an is_active flag with
 * its own show flags, permissions or limits, and Kotlin names map to snake_case keys through
 * SerialName. Fields with defaults may be missing from a payload, but a missing field without a
 * default fails decoding. All properties are var, so decoded settings can be changed in place, and
 * DateTimeSerializer handles the nomination dates.
 */
package uk.valledor.nomify.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime
import uk.valledor.nomify.models.internal.Link
import uk.valledor.nomify.utilities.DateTimeSerializer

/**
 * Only isDefault, notifications, locations, comments and messages have defaults. Missing
 * notifications turn on both mobile and email, and the three Active sections start active.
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
    companion object {

    }

    /**
     * Unlike its siblings this is a plain class, so two instances are equal only when they are the
     * same object. Its permissions field uses the shared three-flag Permissions declared lower in
     * StandardConfig.
     */
    @Serializable
    class Nominations(
        @SerialName("is_active")
        var isActive: Boolean,
        var show: Show,
        var labels: Labels,
        var permissions: Permissions,
        var date: NominationDate,
        var awards: Awards
    ) {

        // Whether awards and nominations are shown
        @Serializable
        data class Show(
            var award: Boolean,
            var nomination: Boolean
        )

        /**
         * Holds the text used for the nomination label.
         */
        @Serializable
        data class Labels(
            var nomination: String
        )

        /**
         * Both bounds are exclusive. isWithinDates compares against the current time on each call,
         * so it follows reassigned start and end dates.
         */
        @Serializable
        data class NominationDate(
            @Serializable(with = DateTimeSerializer::class)
            var start: DateTime,
            @Serializable(with = DateTimeSerializer::class)
            var end: DateTime
        ) {
            /**
             * With start at 09:00 and end at 17:00, a call at exactly 09:00 returns false and one
             * at 09:00:01 returns true. DateTime.now() is read separately for each bound.
             */
            fun isWithinDates(): Boolean =
                DateTime.now().compareTo(start) > 0 && DateTime.now().compareTo(end) < 0
        }

        /**
         * All three strings are required, so a payload missing any of them fails to decode.
         */
        @Serializable
        data class Awards(
            var name: String,
            var description: String,
            var icon: String
        )
    }

    /**
     * permissions uses the nested Stars.Permissions, which shadows the outer three-flag class and
     * adds onlyme.
     */
    @Serializable
    data class Stars(
        @SerialName("is_active")
        var isActive : Boolean,
        var permissions : Permissions,
        var card : Card
    ) {
        /**
         * onlyme is false when absent.
         */
        @Serializable
        data class Permissions(
            var edit : Boolean,
            var delete : Boolean,
            var create : Boolean,
            var onlyme : Boolean = false
        )

        @Serializable
        data class Card(
            @SerialName("is_inverted")
            var isInverted : Boolean
        )
    }

    /**
     * When absent, avatars, pictures and status are true, and birthdays are active with the year
     * shown.
     */
    @Serializable
    data class Profile(
        @SerialName("is_active")
        var isActive: Boolean,
        var show: Show,
        var permissions: Permissions,
        var avatars: Boolean = true,
        var pictures: Boolean = true,
        var birthdays: Birthdays = Birthdays(true, true),
        var status: Boolean = true
    ) {
        /**
         * The start_end_dates flag defaults to true.
         */
        @Serializable
        data class Show(
            var name: Boolean,
            var department: Boolean,
            @SerialName("start_end_dates")
            var startEndDates: Boolean = true
        )

        /**
         * announcebirthday has no SerialName, so its key keeps the property's spelling. When
         * absent it is true and edit_email is false.
         */
        @Serializable
        data class Permissions(
            var edit: Boolean,
            var delete: Boolean,
            var create: Boolean,
            var announcebirthday: Boolean = true,
            @SerialName("edit_email") var editEmail: Boolean = false,
        )

        @Serializable
        data class Birthdays(
            @SerialName("is_active") var isActive: Boolean,
            var year: Boolean
        )
    }

    /**
     * Only is_active and the menu are required.
     */
    @Serializable
    data class More(
        @SerialName("is_active") var isActive: Boolean,
        var menu: Menu,
    ) {
        /**
         * company and app are required link lists. Missing company_settings turns every settings
         * entry off, and missing notifications is false, while help, policies and privacy default
         * to true.
         */
        @Serializable
        data class Menu(
            var admin: Admin,
            var company: List<Link>,
            var app: List<Link>,
            @SerialName("company_settings") var companySettings: CompanySettings = CompanySettings(
                false,
                false,
                false,
                false,
                false
            ),
            var notifications: Boolean = false,
            var help: Boolean = true,
            var policies: Boolean = true,
            var privacy: Boolean = true,
        ) {
            /**
             * Every admin flag is required and has no default.
             */
            @Serializable
            data class Admin(
                var awards: Boolean,
                var departments: Boolean,
                var holiday: Boolean,
                var nominations: Boolean,
                var rewards: Boolean,
            )

            /**
             * Only import has a default (false). The other four flags are required here but are
             * all false in the default Menu gives.
             */
            @Serializable
            data class CompanySettings(
                var app: Boolean,
                var general: Boolean,
                var access: Boolean,
                var theme: Boolean,
                @SerialName("import")
                var import: Boolean = false,
            )
        }
    }

    @Serializable
    data class People(@SerialName("is_active") var isActive: Boolean, var prereg: Boolean)

    /**
     * Holiday is required apart from the trailing flags. Cancel approval, TOIL and planner default
     * on; overbooking, manager approval, export and custom leave types default off, and rollover
     * defaults to a max of 0.
     */
    @Serializable
    data class Holiday(
        @SerialName("is_active")
        var isActive: Boolean,
        var permissions: Permissions,
        var entitlement: Entitlement,
        var start: Start,
        @SerialName("requires_cancel_approval")
        var requiresCancelApproval: Boolean = true,
        var toil: Boolean = true,
        var planner: Boolean = true,
        @SerialName("allow_overbooking")
        var allowOverbooking: Boolean = false,
        @SerialName("manager_can_approve")
        var managerCanApprove: Boolean = false,
        var export: Boolean = false,
        var rollover: Rollover = Rollover(0),
        @SerialName("custom_leave_types")
        var customLeaveTypes: Boolean = false
    ) {
        @Serializable
        data class Entitlement(
            var min: Int,
            var max: Int
        )

        /**
         * month is a plain Int and nothing here checks its range.
         */
        @Serializable
        data class Start(var month: Int)

        @Serializable
        data class Rollover(var max: Int)

        /**
         * book and settings are false when absent, and edit, delete and create are required.
         */
        @Serializable
        data class Permissions(
            var edit: Boolean,
            var delete: Boolean,
            var create: Boolean,
            var book: Boolean = false,
            var settings: Boolean = false
        )
    }

    /**
     * Without show, logo_two is off.
     */
    @Serializable
    data class Feed(
        @SerialName("is_active") var isActive: Boolean,
        var show: Show = Show(false)
    ) {
        @Serializable
        data class Show(
            @SerialName("logo_two") var logoTwo: Boolean,
        )
    }

    @Serializable
    data class Notifications(
        var permissions: Permissions
    ) {
        @Serializable
        data class Permissions(
            var mobile: Boolean,
            var email: Boolean
        )
    }

    /**
     * Shared by Nominations and every ActivePermissions section (awards, posts, events).
     */
    @Serializable
    data class Permissions(
        var edit: Boolean,
        var delete: Boolean,
        var create: Boolean
    )

    /**
     * themeId is a getter without a backing field, so it is not serialized and ThemeManager
     * recomputes it from theme.id on every read.
     */
    @Serializable
    data class Color(
        var rgb: RGB,
        var theme: Theme
    ) {
        // Local theme id that ThemeManager maps from the theme's id
        val themeId get () = ThemeManager.getLocalThemeId(theme.id)

        @Serializable
        data class Theme(var id: String)

        /**
         * Each colour is a List<Double> whose length is not checked here.
         */
        @Serializable
        data class RGB(
            var primary: Primary,
            var background: Palette,
            var text: Palette,
            var error: List<Double>,
            var star: List<Double>,
            var success: List<Double>,
            var warning: List<Double>
        ) {
            @Serializable
            data class Primary(
                var default: List<Double>,
                var medium: List<Double>,
                var dark: List<Double>,
            )

            @Serializable
            data class Palette(
                var light: List<Double>,
                var medium: List<Double>,
                var dark: List<Double>,
            )
        }
    }

    /**
     * Used for awards, posts and events.
     */
    @Serializable
    data class ActivePermissions (
        @SerialName("is_active")
        var isActive: Boolean,
        var permissions: Permissions
    )

    /**
     * Used for leaderboard, points, rewards, locations, comments and messages.
     */
    @Serializable
    data class Active (
        @SerialName("is_active")
        var isActive: Boolean
    )
}
