/*
 * Supplies the server address, OAuth credentials, Android context, debug flag and logout hook that
 * the networking code needs.
 */
package uk.valledor.corenetwork

import android.content.Context

interface CoreNetworkDelegate {
    val baseUrl: String
    val pathOauth: String
    val clientId: String
    val secretKey: String
    val context : Context
    fun logout()
    val isDebugMode : Boolean
}
