/*
 * Holds a user profile that kotlinx.serialization maps to and from JSON, using snake_case keys and
 * a custom date serializer for the three dates. Derived properties sit on top of the stored
 * fields. Location is stored as a private IDWrapper but exposed as a plain id. The display name is
 * rebuilt from the first and last names.
 */
package uk.valledor.nomify.models.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.LocalDate
import uk.valledor.nomify.models.misc.IDWrapper
import uk.valledor.nomify.models.misc.ProfileStatus
import uk.valledor.nomify.network.UniqueId
import uk.valledor.nomify.utilities.LocalDateSerializer
import uk.valledor.nomify.utilities.Names

@Serializable
data class User(
    override var id: String,
    var firstname: String,
    var lastname: String,

    var department: Department? = null,
    var avatar: Avatar? = null,

    var stars: Int = 0,
    var points: Int = 0,

    @SerialName("is_starred")
    var isStarred: Boolean = false,
    @SerialName("is_admin")
    var isAdmin: Boolean = false,
    @SerialName("is_manager")
    var isManager: Boolean = false,
    @SerialName("is_active")
    var isActive: Boolean = false,
    @SerialName("my_approvee")
    var myApprovee: Boolean = false,

    var email: String? = null,
    var phone: String? = null,

    @Serializable(with = LocalDateSerializer::class)
    @SerialName("date_start")
    var dateStart: LocalDate? = null,
    @Serializable(with = LocalDateSerializer::class)
    @SerialName("date_end")
    var dateEnd: LocalDate? = null,
    @Serializable(with = LocalDateSerializer::class)
    @SerialName("dob")
    var dateOfBirth: LocalDate? = null,

    private var location: IDWrapper? = null,
    var status: ProfileStatus? = null,
) : UniqueId {

    val isWelcomeComplete: Boolean
        get() = !(department?.id.isNullOrEmpty())

    var locationId: String?
        get() = location?.id
        set (newValue) {
            // Assigning null clears location; any other id is wrapped, so the serialized form
            // keeps the wrapper object.
            location = newValue?.let { IDWrapper(it) }
        }

    var name: String
        set(newValue) {
            // How the text is split depends on Names, so reading name back may not match what was
            // set.
            Names(newValue).let { names ->
                firstname = names.firstname
                lastname = names.lastname
            }



        }
        get() = "$firstname $lastname"
}
