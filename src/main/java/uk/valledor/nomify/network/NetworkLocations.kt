/*
 * Wraps the locations endpoint with an in-memory cache that all four methods share. get answers
 * from the cache when it can and otherwise fetches. Each write request hands its result to the
 * cache before the caller's handler sees it, so the cache is updated first.
 */
package uk.valledor.nomify.network

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import uk.valledor.corenetwork.HTTP
import uk.valledor.corenetwork.NetworkCore
import uk.valledor.nomify.models.core.Location
import uk.valledor.nomify.models.internal.NetworkResult

class NetworkLocations internal constructor(core: NetworkCore, path: String): NetworkEndpoint(core, path) {
    /**
     * Filled by get and changed by post, put and delete.
     */
    val cache = NetworkCache<Location>()

    /**
     * With forceRefresh false and a non-empty cache, resultHandler runs at once from
     * cache.toResult() and no request is made.
     */
    fun get(forceRefresh: Boolean = false, resultHandler: (NetworkResult<List<Location>>) -> Unit) {
        if (!forceRefresh && !cache.isEmpty()) {
            resultHandler(cache.toResult())
        } else {
            // cache.set receives the fetched result before the caller does, so a later unforced
            // get can reuse it.
            request(ListSerializer(Location.serializer()), resultHandler = {
                cache.set(it)
                resultHandler(it)
            })
        }
    }

    /**
     * Example: description "" and latitude null are both dropped, but isDefault false is kept
     * because it is neither a String nor null.
     */
    fun post(name: String, description: String?, address: String?, postcode: String?, countrycode: String?, latitude: Double?, longitude: Double?, isDefault: Boolean, resultHandler: (NetworkResult<Location>) -> Unit) {
        // Only send fields that are non-null and, for strings, non-empty
        val body = listOf(
            "name" to name,
            "description" to description,
            "address" to address,
            "postcode" to postcode,
            "countrycode" to countrycode,
            "longitude" to longitude,
            "latitude" to latitude,
            "is_default" to isDefault
        ).filter { if (it.second is String) (it.second as String).isNotEmpty() else it.second != null }
        request(Location.serializer(), method = HTTP.Method.POST, params = body, resultHandler = {
            cache.add(it)
            resultHandler(it)
        })
    }

    fun put(id: String, name: String, description: String?, address: String?, postcode: String?, countrycode: String?, latitude: Double?, longitude: Double?, isDefault: Boolean, resultHandler: (NetworkResult<Location>) -> Unit) {
        // Only send fields that are non-null and, for strings, non-empty
        val body = listOf(
            "name" to name,
            "description" to description,
            "address" to address,
            "postcode" to postcode,
            "countrycode" to countrycode,
            "longitude" to longitude,
            "latitude" to latitude,
            "is_default" to isDefault
        ).filter { if (it.second is String) (it.second as String).isNotEmpty() else it.second != null }
        // The id is passed as the second argument of request.
        request(Location.serializer(), id, params = body, method = HTTP.Method.PUT, resultHandler = {
            cache.update(it)
            resultHandler(it)
        })
    }

    fun delete(id: String, resultHandler: (NetworkResult<Boolean>) -> Unit) {
        request(Boolean.serializer(), path = id, method = HTTP.Method.DELETE, resultHandler = {
            if (it.isSuccess) {
                cache.delete(id)
            }
            resultHandler(it)
        })
    }
}
