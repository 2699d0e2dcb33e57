/*
 * Serializable nomination that ties a recipient User to an optional Award.
 */
package uk.valledor.nomify.models.nominations

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.network.UniqueId

/**
 * In serialized form, description is read and written under the key "more"; award and description
 * default to null when absent.
 */
@Serializable
data class Nomination (
    override val id: String,
    var recipient: User,
    var award: Award? = null,
    @SerialName("more")
    var description: String? = null,
    ): UniqueId
