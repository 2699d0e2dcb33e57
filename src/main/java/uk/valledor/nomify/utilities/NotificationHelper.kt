/*
 * Tracks whether this device's push token reached the server. submitDeviceToken fetches the
 * Firebase Messaging token asynchronously and posts it with the device model. It stores the
 * server's answer as a flag in the "prefs" shared preferences, so the flag survives restarts.
 */
package uk.valledor.nomify.utilities

import android.content.Context
import android.os.Build
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import uk.valledor.nomify.App
import uk.valledor.nomify.network.Network

object NotificationHelper {

    private const val UPLOADED_KEY = "isDeviceIdUploaded"
    private val prefs =
        App.applicationContext.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    fun isTokenUploaded(): Boolean {
        return prefs.getBoolean(UPLOADED_KEY, false)
    }

    fun setTokenUploaded(value: Boolean) {
        prefs.edit().putBoolean(UPLOADED_KEY, value).apply()
    }

    fun submitDeviceToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener {
            if (it.isSuccessful) {
                val token = it.result
                Log.i("@NotificationHelper", "Sending device token")

                Network.profile.postDevice(
                    token,
                    Build.MODEL,
                ) {
                    // A null result is stored as false; a failed token fetch changes nothing.
                    setTokenUploaded(it.result ?: false)
                }

            }
        }
    }
}
