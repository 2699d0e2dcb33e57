package uk.valledor.nomify.network

import kotlinx.serialization.builtins.serializer
import uk.valledor.corenetwork.HTTP
import uk.valledor.corenetwork.NetworkCore
import uk.valledor.nomify.models.internal.NetworkResult

/**
 * Problem reports sent to the support team: POST "support.json" with the report as "content".
 */
class NetworkSupport(core: NetworkCore, basePath: String) : NetworkEndpoint(core, basePath) {

    fun post(content: String, completion: (NetworkResult<Boolean>) -> Unit) {
        request(Boolean.serializer(), null, listOf("content" to content), method = HTTP.Method.POST) { completion(it) }
    }
}
