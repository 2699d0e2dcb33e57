/*
 * Holds a token endpoint's error reply: a typed error code and its description text.
 */
package uk.valledor.corenetwork

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TokenError(
    @Serializable(with = ErrorType.ErrorSerializer::class) val error: ErrorType,
    @SerialName("error_description") val description: String,
)
