package uk.valledor.nomify.network

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import uk.valledor.corenetwork.HTTP
import uk.valledor.corenetwork.NetworkCore
import uk.valledor.nomify.models.internal.NetworkResult
import uk.valledor.nomify.models.misc.Star
import uk.valledor.nomify.models.misc.StarReason

/**
 * Stars given between colleagues. Paths: "star/reasons.json" for the reasons, and
 * "star/{userId}.json" to read (GET), give (POST) or take back (DELETE) a star for that user.
 * Nothing is cached here.
 */
class NetworkStars(core: NetworkCore, basePath: String) : NetworkEndpoint(core, basePath) {

    fun getReasons(completion: (NetworkResult<List<StarReason>>) -> Unit) {
        request(ListSerializer(StarReason.serializer()), "reasons") { completion(it) }
    }

    /**
     * The stars the user has received, newest first.
     */
    fun getReceived(userId: String, completion: (NetworkResult<List<Star>>) -> Unit) {
        request(ListSerializer(Star.serializer()), userId) { completion(it) }
    }

    /**
     * Gives the user a star for the reason. A null or blank message is not sent. The server answers
     * true, or an error when the caller has already starred this user.
     */
    fun post(userId: String, reasonId: String, message: String?, completion: (NetworkResult<Boolean>) -> Unit) {
        val params = mutableListOf<Pair<String, Any?>>("reason_id" to reasonId)
        if (!message.isNullOrBlank()) {
            params.add("message" to message)
        }
        request(Boolean.serializer(), userId, params, method = HTTP.Method.POST) { completion(it) }
    }

    /**
     * Takes back the star the signed-in user gave to this user.
     */
    fun delete(userId: String, completion: (NetworkResult<Boolean>) -> Unit) {
        request(Boolean.serializer(), userId, method = HTTP.Method.DELETE) { completion(it) }
    }
}
