/*
 * Builds a request path ending in ".json" from the base path and an optional sub-path, then sends
 * it through NetworkCore. The response is parsed with NetworkParser.intelligentParse using the
 * caller's deserializer, and the NetworkResult is posted to a Handler on the main looper.
 * Subclasses call request and get their results on the main thread.
 */
package uk.valledor.nomify.network

import android.os.Handler
import android.os.Looper
import kotlinx.serialization.DeserializationStrategy
import uk.valledor.corenetwork.HTTP
import uk.valledor.corenetwork.NetworkCore
import uk.valledor.corenetwork.TokenType
import uk.valledor.nomify.models.internal.NetworkResult

open class NetworkEndpoint(val core: NetworkCore, val basePath: String) {

    protected fun <T> request(
        serializer: DeserializationStrategy<T>,
        path: String? = null,
        params: List<Pair<String, Any?>>? = null,
        jsonBody: String? = null,
        method: HTTP.Method = HTTP.Method.GET,
        requestType: TokenType = TokenType.USER,
        resultHandler: (NetworkResult<T>) -> Unit
    ) {
        // The ".json" suffix is always added: basePath "feed" gives "feed.json", and path "42"
        // gives "feed/42.json".
        val fullPath = if (path == null) "${basePath}.json" else "${basePath}/${path}.json"
        // Parsing runs before the post, so the main thread only runs resultHandler.
        core.request(fullPath, params, jsonBody = jsonBody, method = method, requestType = requestType) { result ->
            val parsed = NetworkParser.intelligentParse(serializer, result)
            // Completion is always delivered on the main thread
            handler.post {
                resultHandler(parsed)
            }
        }
    }

    companion object {
        /**
         * All endpoint instances share this single main-looper Handler.
         */
        val handler = Handler(Looper.getMainLooper())
    }

}
