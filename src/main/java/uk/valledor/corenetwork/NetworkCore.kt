/*
 * Sends authenticated HTTP requests and returns the response text through a single callback.
 * request first asks the shared TokenManager for a token of the given type. It then builds a Fuel
 * request from the delegate's base URL plus path, the caller's headers, a bearer Authorization
 * header and an optional JSON body, and logs it in debug mode. On success the body goes to the
 * completion. On failure a GET may show a toast, or a USER token refresh is triggered, and error
 * text then goes to the same completion.
 */
package uk.valledor.corenetwork

import android.util.Log
import android.widget.Toast
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.Method
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.result.Result

class NetworkCore(val delegate: CoreNetworkDelegate) {
    val tokenManager: TokenManager = TokenManager(delegate)
    /**
     * Kept across requests so that a newer failure toast cancels the one still on screen instead
     * of stacking on top of it.
     */
    private var lastToast: Toast? = null

    fun request(
        path: String,
        params: List<Pair<String, Any?>>? = null,
        headers: Map<String, String> = mapOf(),
        jsonBody: String? = null,
        method: HTTP.Method = HTTP.Method.GET,
        requestType: TokenType = TokenType.USER,
        completion: (data: String) -> Unit
    ) {
        tokenManager.getToken(requestType) { token: AccessToken? ->
            if (token == null) {
                // A missing token still calls completion, with this message in place of a body,
                // and no request is sent.
                completion("NetworkCore: Token is null, not making request")
                return@getToken
            }

            val request = Fuel.request(method.toFuel(), delegate.baseUrl + path, params)
            request.header(*headers.map { Pair(it.key, it.value) }.toTypedArray())
            // Set after the caller's headers, so it takes the place of any Authorization value
            // they passed.
            request.headers["Authorization"] = "Bearer ${token.accessToken}"

            if (jsonBody != null) {
                request.jsonBody(jsonBody)
            }

            if (delegate.isDebugMode) {
                Log.i(
                    "@NetworkCore", """🌐🌐🌐
                |Request: $path
                |Params: $params
                |JSON Body: $jsonBody
                |Headers: ${request.headers}
                |Method: $method
            """.trimMargin()
                )
            }
            // The timeout is in milliseconds (15 seconds), and the handler runs later, once Fuel
            // has a result.
            request
                .timeout(15000)
                .responseString { _, response, result ->
                    when (result) {
                        is Result.Failure -> {
                            val error = result.error.message

                            if (delegate.isDebugMode)
                                Log.i("@NetworkCore", "Status Code: ${response.statusCode}")
                            if (delegate.isDebugMode)
                                Log.i(
                                    "@NetworkCore",
                                    "Error received from $path:\n $error"
                                )

                            // -1 means no HTTP response arrived at all, which is shown as a lost
                            // connection; failures of non-GET requests show no toast.
                            if (response.statusCode == -1) {
                                if (request.method == Method.GET) {
                                    if (lastToast != null) lastToast?.cancel()

                                    lastToast = Toast.makeText(
                                        delegate.context,
                                        "No internet connection. Check your settings.",
                                        Toast.LENGTH_SHORT
                                    )
                                    lastToast!!.show()
                                }
                            } else if (error?.contains("timeout") == true) {
                                if (request.method == Method.GET) {
                                    if (lastToast != null) lastToast?.cancel()

                                    lastToast = Toast.makeText(
                                        delegate.context,
                                        "Failing to connect to the server. Please try again later.",
                                        Toast.LENGTH_SHORT
                                    )
                                    lastToast!!.show()
                                }
                            } else {
                                // Any other failure, such as a 401 or 500 reply, asks for a USER
                                // token refresh whatever requestType was.
                                tokenManager.refreshToken(TokenType.USER)
                            }

                            // Error text goes through the same callback as success bodies: the
                            // server's error body when it sent one, else the failure's own text.
                            completion(result.error.errorData.takeIf { it.isNotEmpty() }?.let { String(it) } ?: result.error.toString())
                        }

                        is Result.Success -> {
                            if (delegate.isDebugMode)
                                Log.i("@NetworkCore", "Status Code: ${response.statusCode}")

                            if (delegate.isDebugMode)
                                Log.i("@NetworkCore", "Response received from $path:\n ${result.get()}")
                            completion(result.get())
                        }
                    }
                }
        }
    }
}
