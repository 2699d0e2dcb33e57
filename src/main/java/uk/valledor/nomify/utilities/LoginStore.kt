/*
 * Stores one email address under a fixed key in the app's default shared preferences, where it
 * stays until removed; email is null when none is saved.
 */
package uk.valledor.nomify.utilities

import android.content.Context
import android.preference.PreferenceManager

class LoginStore(context: Context) {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    private val key = "LoginStore-email"

    fun save(email: String) {
        prefs.edit().apply {
            putString(key, email)
            apply()
        }
    }

    val email: String?
        get() = prefs.getString(key, null)

    fun removeEmail() {
        prefs.edit().apply {
            remove(key)
            apply()
        }
    }
}
