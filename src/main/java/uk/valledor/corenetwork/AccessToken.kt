/*
 * Holds an OAuth token response decoded from JSON and turns its lifetime in seconds into an
 * absolute expiry time when the object is built.
 */
package uk.valledor.corenetwork

import java.util.Date
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AccessToken(
    @SerialName("access_token")
    val accessToken: String,
    val scope : List<String>,
    @SerialName("refresh_token")
    val refreshToken: String,
    @SerialName("expires_in")
    private val expiresIn: Int
){
    @Serializable(with = DateSerializer::class)
    val expiryDate : Date = Date(Date().time + expiresIn * 1000L)

    /**
     * Reports expiry 10 seconds early, as a safety margin.
     */
    val isExpired get() = expiryDate.time < Date().time + 10 * 1000L // 10 seconds
}
