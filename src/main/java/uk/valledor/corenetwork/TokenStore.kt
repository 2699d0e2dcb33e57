package uk.valledor.corenetwork

import android.content.Context
import kotlinx.serialization.json.Json

/**
 * A value stored under one key string can be read back only with that exact string.
 */
private const val TOKEN_KEY = "API_ACCESS_TOKEN"

/**
 * encodeDefaults keeps expiryDate (epoch ms) in the stored text, so a loaded token keeps its expiry.
 */
private val storeJson = Json { encodeDefaults = true; ignoreUnknownKeys = true }

private fun CoreNetworkDelegate.preferences() =
    context.getSharedPreferences(TOKEN_KEY, Context.MODE_PRIVATE)

/**
 * Stores the token of this type; null removes it.
 */
internal fun CoreNetworkDelegate.saveToken(type: TokenType, token: AccessToken?) {
    val editor = preferences().edit()
    if (token == null) {
        editor.remove("${TOKEN_KEY}_$type")
    } else {
        editor.putString("${TOKEN_KEY}_$type", storeJson.encodeToString(AccessToken.serializer(), token))
    }
    editor.apply()
}

/**
 * Null when nothing is stored for this type or the stored text no longer decodes.
 */
internal fun CoreNetworkDelegate.loadToken(type: TokenType): AccessToken? {
    val text = preferences().getString("${TOKEN_KEY}_$type", null) ?: return null
    return try {
        storeJson.decodeFromString(AccessToken.serializer(), text)
    } catch (e: Exception) {
        null
    }
}
