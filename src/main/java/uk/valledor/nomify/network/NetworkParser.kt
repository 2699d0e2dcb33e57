package uk.valledor.nomify.network

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import uk.valledor.nomify.models.internal.NetworkResult
import uk.valledor.nomify.models.internal.ResponseStatus
import uk.valledor.nomify.models.internal.firstMessage

object NetworkParser {
    /**
     * Models leave out many keys the server sends.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * data is a response body, or the text NetworkCore passes on a failure. What doesn't decode as
     * T gives a result with no value and an error: the server's status message when data is one,
     * otherwise the first line of data.
     */
    fun <T> intelligentParse(serializer: DeserializationStrategy<T>, data: String): NetworkResult<T> {
        return try {
            NetworkResult(json.decodeFromString(serializer, data), null)
        } catch (e: Exception) {
            NetworkResult(null, statusMessage(data) ?: data.lineSequence().firstOrNull { it.isNotBlank() }?.trim())
        }
    }

    /**
     * The server's error body is a list of statuses, e.g. [{"body": "Not allowed", "type": "error"}].
     */
    private fun statusMessage(data: String): String? = try {
        json.decodeFromString(ListSerializer(ResponseStatus.serializer()), data).firstMessage
    } catch (e: Exception) {
        null
    }
}
