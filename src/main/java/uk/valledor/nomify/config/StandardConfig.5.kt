package uk.valledor.nomify.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so every key must be present. Private fields are still read and written.
 */
@Serializable
data class StandardConfig(
    @SerialName("admin_emails")
    private val adminEmails: List<String>,

    private val extensions: List<Extension>,

    val departments: List<Department>,
    private val trip: Trip,
    val prefix: String,
    private val teams: Teams,
    val ntw: NTW,
    val stars: Stars,
    val profile: Profile,

    @SerialName("virtual_card")
    val virtualCard: VirtualCard
) {
    @Serializable
    data class Stars(
        @SerialName("is_active")
        val isActive: Boolean,
        val permissions: Permissions,
        val card: Card
    )

    /**
     * Keys with defaults may be absent from the input, so a missing avatars, pictures, birthdays
     * or status decodes as enabled.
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
         * A missing start_end_dates decodes as true, but name and department are required.
         */
        @Serializable
        data class Show(
            var name: Boolean,
            var department: Boolean,
            @SerialName("start_end_dates")
            var startEndDates: Boolean = true
        )
    }

}
