/*
 * Wraps the nominations endpoint and its award and department sub-paths. Each call becomes one
 * inherited request, and the outcome goes to a callback supplied by the caller. Nominations and
 * awards are mirrored in two caches. List reads come from a cache unless it is empty or a refresh
 * is forced. Writes patch the matching cache before the callback runs, so callers see the updated
 * state. Departments have no cache.
 */
package uk.valledor.nomify.network

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import uk.valledor.corenetwork.HTTP
import uk.valledor.corenetwork.NetworkCore
import uk.valledor.nomify.models.core.Department
import uk.valledor.nomify.models.internal.NetworkResult
import uk.valledor.nomify.models.nominations.Award
import uk.valledor.nomify.models.nominations.Nomination

class NetworkNominations(core: NetworkCore, path: String) : NetworkEndpoint(core, path) {
    /**
     * Holds nominations from the last list fetch, plus those created, edited or removed through
     * this object.
     */
    val nominationCache = NetworkCache<Nomination>()
    val awardCache = NetworkCache<Award>()

    fun get(
        forceRefresh: Boolean = false,
        resultHandler: (NetworkResult<List<Nomination>>) -> Unit
    ) {
        if (forceRefresh || nominationCache.isEmpty()) {
            request(ListSerializer(Nomination.serializer())) {
                // The cache is filled before the handler runs, so a handler that reads
                // nominationCache sees the new list.
                nominationCache.set(it)
                resultHandler(it)
            }
        } else {
            // The cached path calls the handler directly, before get returns, with the cached
            // items and null as the second field.
            resultHandler(NetworkResult(nominationCache.items, null))
        }
    }

    fun getAwards(
        forceRefresh: Boolean = false,
        resultHandler: (NetworkResult<List<Award>>) -> Unit
    ) {
        if (forceRefresh || awardCache.isEmpty()) {
            // Awards are read from the "awards" sub-path, while the create, edit and delete calls
            // below use "award".
            request(ListSerializer(Award.serializer()), "awards") {
                awardCache.set(it)
                resultHandler(it)
            }
        } else {
            resultHandler(NetworkResult(awardCache.items, null))
        }
    }

    fun getDepartments(resultHandler: (NetworkResult<List<Department>>) -> Unit) {
        request(ListSerializer(Department.serializer()),
            "departments",
            resultHandler = resultHandler)
    }

    fun post(
        nomination: Nomination,
        resultHandler: (NetworkResult<Nomination>) -> Unit
    ) {
        // Only recipient id, award id and description are sent. The award id is null when the
        // nomination carries no award.
        val postBody = listOf<Pair<String, Any?>>(
            "recipient_id" to nomination.recipient.id,
            "award_id" to nomination.award?.id,
            "more" to nomination.description)
        request(Nomination.serializer(),
            params = postBody, method = HTTP.Method.POST) {
            // The cache receives the server's response, not the nomination passed in.
            nominationCache.add(it)
            resultHandler(it)
        }
    }

    fun postAward(
        name: String,
        summary: String?,
        resultHandler: (NetworkResult<Award>) -> Unit
    ) {
        // A null summary is sent as an empty string rather than left out.
        val postBody = listOf<Pair<String, Any?>>(
            "name" to name, "summary" to (summary ?: ""))
        request(Award.serializer(),
            "award", postBody, method = HTTP.Method.POST) {
            awardCache.add(it)
            resultHandler(it)
        }
    }

    fun postDepartment(
        name: String,
        resultHandler: (NetworkResult<Department>) -> Unit
    ) {
        val postBody = listOf<Pair<String, Any?>>("name" to name)
        request(Department.serializer(),
            "department", postBody, method = HTTP.Method.POST,
            resultHandler = resultHandler)
    }

    fun put(
        nomination: Nomination,
        resultHandler: (NetworkResult<Boolean>) -> Unit
    ) {
        val putBody = listOf<Pair<String, Any?>>(
            "award_id" to nomination.award?.id,
            "more" to nomination.description)
        // The nomination id itself is the sub-path, unlike awards and departments, which prefix
        // their ids. The reply is only a Boolean.
        request(Boolean.serializer(), nomination.id, putBody, method = HTTP.Method.PUT) {
            if (it.isSuccess) {
                // The response carries no nomination, so the cache is patched from the caller's
                // object, and only when the request succeeded.
                nominationCache.update(nomination)
            }
            resultHandler(it)
        }
    }

    fun putAward(
        award: Award,
        resultHandler: (NetworkResult<Boolean>) -> Unit
    ) {
        val putBody = listOf<Pair<String, Any?>>(
            "name" to award.name, "summary" to (award.summary ?: ""))
        // For example, an award with id "7" is sent to sub-path "award/7".
        request(Boolean.serializer(), "award/${award.id}",
            putBody, method = HTTP.Method.PUT) {
            if (it.isSuccess) {
                awardCache.update(award)
            }
            resultHandler(it)
        }
    }

    fun putDepartment(
        department: Department,
        resultHandler: (NetworkResult<Boolean>) -> Unit
    ) {
        val putBody = listOf<Pair<String, Any?>>("name" to department.name)
        request(Boolean.serializer(), "department/${department.id}",
            putBody, method = HTTP.Method.PUT,
            resultHandler = resultHandler)
    }

    fun delete(id: String, resultHandler: (NetworkResult<Boolean>) -> Unit) {
        request(Boolean.serializer(), id, method = HTTP.Method.DELETE) {
            if (it.isSuccess) {
                // Removal waits for success, so a failed delete leaves the cached entry in place.
                nominationCache.delete(id)
            }
            resultHandler(it)
        }
    }

    fun deleteAward(id: String, resultHandler: (NetworkResult<Boolean>) -> Unit) {
        request(Boolean.serializer(), "award/$id", method = HTTP.Method.DELETE) {
            if (it.isSuccess) {
                awardCache.delete(id)
            }
            resultHandler(it)
        }
    }

    fun deleteDepartment(
        id: String,
        resultHandler: (NetworkResult<Boolean>) -> Unit
    ) {
        request(Boolean.serializer(),
            "department/$id", method = HTTP.Method.DELETE,
            resultHandler = resultHandler)
    }

}
