package uk.valledor.corenetwork

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Gets, refreshes and stores the APP and USER tokens from the token endpoint
 * (delegate.baseUrl + delegate.pathOauth). The APP token comes from the client credentials alone;
 * the USER token from authUser and its refresh token.
 */
class TokenManager(private val delegate: CoreNetworkDelegate) {
    private val json = Json { ignoreUnknownKeys = true }

    fun isLoggedIn(): Boolean = delegate.loadToken(TokenType.USER) != null

    /**
     * A stored token that has not expired is passed on at once, unless a refresh that replaces it
     * runs; otherwise completion waits for the refreshed token. With no USER token (not logged in)
     * completion gets null.
     */
    fun getToken(type: TokenType, completion: (AccessToken?) -> Unit) {
        val token = delegate.loadToken(type)
        when {
            token != null && !token.isExpired && !RefreshState.isRefreshing(type) -> completion(token)
            token == null && type == TokenType.USER -> completion(null)
            else -> refreshToken(type, completion)
        }
    }

    /**
     * Calls made while a refresh of this type runs are queued in RefreshState and all get its
     * result. A USER refresh the server refuses logs the user out.
     */
    fun refreshToken(type: TokenType, completion: ((AccessToken?) -> Unit)? = null) {
        completion?.let { RefreshState.addCompletion(type, it) }
        if (RefreshState.isRefreshing(type)) return

        val params = if (type == TokenType.APP) {
            listOf("grant_type" to "client_credentials")
        } else {
            val refreshToken = delegate.loadToken(type)?.refreshToken
            if (refreshToken == null) {
                RefreshState.refreshEnded(type, null)
                return
            }
            listOf("grant_type" to "refresh_token", "refresh_token" to refreshToken)
        }

        RefreshState.refreshStarted(type)
        requestToken(params) { token, error ->
            if (token != null) {
                delegate.saveToken(type, token)
            } else if (error != null && type == TokenType.USER) {
                delegate.saveToken(type, null)
                delegate.logout()
            }
            RefreshState.refreshEnded(type, token)
        }
    }

    /**
     * Signs in with the password grant; completion gets true once the USER token is stored, on the
     * main thread, as the sign-in screen touches its views in it.
     */
    fun authUser(username: String, password: String, completion: (Boolean?) -> Unit) {
        val params = listOf("grant_type" to "password", "username" to username, "password" to password)
        requestToken(params) { token, _ ->
            if (token != null) {
                delegate.saveToken(TokenType.USER, token)
            }
            Handler(Looper.getMainLooper()).post { completion(token != null) }
        }
    }

    /**
     * Drops both stored tokens, for logging out.
     */
    fun clearTokens() {
        TokenType.values().forEach { delegate.saveToken(it, null) }
    }

    /**
     * error is set only when the server answered with a TokenError; a failure without one (no
     * connection, a timeout) gives two nulls.
     */
    private fun requestToken(params: List<Pair<String, String>>, completion: (AccessToken?, TokenError?) -> Unit) {
        val allParams = params + listOf("client_id" to delegate.clientId, "client_secret" to delegate.secretKey)
        Fuel.post(delegate.baseUrl + delegate.pathOauth, allParams)
            .timeout(15000)
            .responseString { _, response, result ->
                when (result) {
                    is Result.Success -> completion(decode(AccessToken.serializer(), result.get()), null)
                    is Result.Failure -> {
                        val error = decode(TokenError.serializer(), String(response.data))
                        if (delegate.isDebugMode) Log.i("@TokenManager", "Token request failed: ${error ?: result.error.message}")
                        completion(null, error)
                    }
                }
            }
    }

    private fun <T> decode(serializer: KSerializer<T>, text: String): T? = try {
        json.decodeFromString(serializer, text)
    } catch (e: Exception) {
        null
    }
}
