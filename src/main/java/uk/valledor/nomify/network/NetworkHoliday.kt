/*
 * Wraps the holiday endpoints of a server API. Each method picks a sub-path, query or form pairs
 * or a JSON body, and a kotlinx serializer, then hands them with a callback to the inherited
 * request. Two caches share state across calls: holiday types and export links are served from
 * memory unless a refresh is forced. Fetched lists replace the cache, a posted type is added to
 * it, and a successful put updates it.
 */
package uk.valledor.nomify.network

import java.util.Locale
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import org.joda.time.format.ISODateTimeFormat
import uk.valledor.corenetwork.HTTP
import uk.valledor.corenetwork.NetworkCore
import uk.valledor.nomify.extensions.toInt
import uk.valledor.nomify.models.holiday.ExportLink
import uk.valledor.nomify.models.holiday.HolidayBlockedDay
import uk.valledor.nomify.models.holiday.HolidayDeclineReason
import uk.valledor.nomify.models.holiday.HolidayRequest
import uk.valledor.nomify.models.holiday.HolidayStats
import uk.valledor.nomify.models.holiday.HolidayStatus
import uk.valledor.nomify.models.holiday.HolidayType
import uk.valledor.nomify.models.internal.NetworkResult

/**
 * core and path go unchanged to NetworkEndpoint, whose request method carries out every call
 * below.
 */
class NetworkHoliday(core: NetworkCore, path: String) : NetworkEndpoint(core, path) {

    /**
     * Filled only by getExportLinks; public, so other code can read the cached links directly.
     */
    val linkCache: NetworkCache<ExportLink> = NetworkCache()
    /**
     * Replaced by getTypes, appended to by postType and updated in place by putType, so it can run
     * ahead of the server between refreshes.
     */
    val typeCache: NetworkCache<HolidayType> = NetworkCache()

    fun get(
        userId: String? = null,
        resultHandler: (NetworkResult<List<HolidayRequest>>) -> Unit
    ) {
        // Looks back a full year; user_id is added only for a non-null userId, so a null sends no
        // user filter at all.
        val params = mutableListOf<Pair<String, Any>>("days_in_past" to 365)
        userId?.let {
            params.add("user_id" to it)
        }
        request(ListSerializer(HolidayRequest.serializer()), params = params, resultHandler =  resultHandler)
    }

    fun getRequest(
        id: String,
        resultHandler: (NetworkResult<HolidayRequest>) -> Unit
    ) {
        // The id alone forms the sub-path, so one request is fetched and decoded as a single
        // object.
        request(HolidayRequest.serializer(), id, resultHandler = resultHandler)
    }

    fun getAll(
        resultHandler: (NetworkResult<List<HolidayRequest>>) -> Unit
    ) {
        // all is sent as the number 1 rather than a boolean.
        val params = listOf<Pair<String, Any>>("all" to 1)

        request(ListSerializer(HolidayRequest.serializer()), params = params, resultHandler =  resultHandler)
    }

    fun getPlanner(
        resultHandler: (NetworkResult<List<HolidayRequest>>) -> Unit
    ) {
        // Same all flag as getAll, but a shorter 180-day window and the planner sub-path.
        val params = listOf<Pair<String, Any>>("all" to 1, "days_in_past" to 180)
        request(ListSerializer(HolidayRequest.serializer()), "planner", params, resultHandler =  resultHandler)
    }

    fun getUpcoming(
        userId: String? = null,
        resultHandler: (NetworkResult<List<HolidayRequest>>) -> Unit
    ) {
        // A one-day look-back, so the upcoming list holds little that has already passed.
        val params = mutableListOf<Pair<String, Any>>("days_in_past" to 1)
        userId?.let {
            params.add("user_id" to it)
        }
        request(ListSerializer(HolidayRequest.serializer()), params = params) {
            // Only the first three approved requests are passed on
            resultHandler(NetworkResult(it.result?.filter {
                 // A request with no response is dropped, since its null status never equals
                 // APPROVED. With five approved requests, the three that come first in server
                 // order are kept. A null result stays null and the error passes through
                 // unchanged.
                 it.response?.status == HolidayStatus.APPROVED
            }?.take(3),
                it.error
            ))
        }
    }

    fun getTypes(
        forceRefresh: Boolean = false,
        resultHandler: (NetworkResult<List<HolidayType>>) -> Unit
    ) {
        // A cache that holds an empty list does not count as empty, so an empty server answer is
        // served from the cache too.
        if (!forceRefresh && !typeCache.isEmpty()) {
            // The cached list is returned with a null error and no network call is made.
            resultHandler(NetworkResult(typeCache.items, null))
            return
        }
        request(ListSerializer(HolidayType.serializer()), "types") {
            // set receives the whole NetworkResult, error included, and the caller gets the very
            // same object.
            typeCache.set(it)
            resultHandler(it)
        }
    }

    fun getStats(
        userId: String? = null,
        resultHandler: (NetworkResult<List<HolidayStats>>) -> Unit
    ) {
        // A null userId asks for the plain stats path, while a given id is appended, as in
        // stats/abc.
        request(ListSerializer(HolidayStats.serializer()), if (userId == null) "stats" else "stats/$userId", resultHandler =  resultHandler)
    }

    fun getDeclineReasons(
        resultHandler: (NetworkResult<List<HolidayDeclineReason>>) -> Unit
    ) {
        request(ListSerializer(HolidayDeclineReason.serializer()), "declinereasons", resultHandler =  resultHandler)
    }

    fun getExportLinks(
        forceRefresh: Boolean,
        completion: (NetworkResult<List<ExportLink>>) -> Unit
    ) {
        // Unlike getTypes, forceRefresh has no default here, so callers must choose.
        if (!forceRefresh && !linkCache.isEmpty()){
            completion(NetworkResult(linkCache.items, null))
            return
        }
        request(ListSerializer(ExportLink.serializer()), "export") {
            linkCache.set(it)
            completion(it)
        }
    }

    fun getBlockedDays(
        userId: String?,
        resultHandler: (NetworkResult<List<HolidayBlockedDay>>) -> Unit
    ) {
        // Without a user the params argument is null rather than an empty list.
        val params = if (userId != null) listOf("user_id" to userId) else null

        request(ListSerializer(HolidayBlockedDay.serializer()), "reserved", params, resultHandler =  resultHandler)
    }

    fun post(
        userId: String? = null,
        request: HolidayRequest,
        resultHandler: (NetworkResult<HolidayRequest>) -> Unit
    ) {
        // These local classes exist only to shape the JSON body; SerialName maps the Kotlin names
        // onto snake_case keys.
        @Serializable
        data class DateParam(
            val type: String,
            val date: String
        )

        @Serializable
        data class Param(
            @SerialName("type_id") val typeId: String,
            val comment: String,
            val days: List<DateParam>,
            @SerialName("user_id") val userId: String? = null
        )

        // A null comment is sent as an empty string. Because a null userId equals its default, the
        // default Json encoder leaves user_id out of the body.
        val param = Json.encodeToString(
            Param.serializer(), Param(
                typeId = request.type.id,
                comment = request.comment ?: "",
                userId = userId,
                days = request.days.fold(mutableListOf()) { acc, holidayDate ->
                    var formatter = ISODateTimeFormat.date()
                    /**
                     * One DateParam is built per day, in the order of request.days. Its type is
                     * the enum text lowercased, and its date is printed as year-month-day with
                     * hyphens.
                     */
                    acc.add(
                        DateParam(type = holidayDate.type.toString().lowercase(Locale.getDefault()), date = formatter.print(holidayDate.day))
                    )
                    return@fold acc
                }
            )
        )
        // this. is required, because the parameter named request shadows the inherited method
        // inside post.
        this.request(HolidayRequest.serializer(), jsonBody = param, method = HTTP.Method.POST, resultHandler = resultHandler)
    }

    fun postCancel(id: String, resultHandler: (NetworkResult<HolidayRequest>) -> Unit) {
        // Each of these state changes is a POST to the request id plus an action suffix, with no
        // body.
        request(HolidayRequest.serializer(), "$id/cancel",  method = HTTP.Method.POST, resultHandler = resultHandler)
    }

    fun postCancelApprove(id: String, resultHandler: (NetworkResult<HolidayRequest>) -> Unit) {
        request(HolidayRequest.serializer(), "$id/cancel-approve",  method = HTTP.Method.POST, resultHandler = resultHandler)
    }

    fun postCancelReject(id: String, resultHandler: (NetworkResult<HolidayRequest>) -> Unit) {
        request(HolidayRequest.serializer(), "$id/cancel-reject",  method = HTTP.Method.POST, resultHandler = resultHandler)
    }

    fun postApprove(id: String, resultHandler: (NetworkResult<HolidayRequest>) -> Unit) {
        request(HolidayRequest.serializer(), "$id/approve",  method = HTTP.Method.POST, resultHandler = resultHandler)
    }

    fun postReject(id: String, message: String?, resultHandler: (NetworkResult<HolidayRequest>) -> Unit) {
        val params = mutableListOf<Pair<String, String>>()
        // A null or empty message sends no params at all, rather than an empty message field.
        if (!message.isNullOrEmpty()) {
            params.add("message" to message)
        }
        request(HolidayRequest.serializer(), "$id/reject", params,  method = HTTP.Method.POST, resultHandler = resultHandler)
    }

    fun postType(name: String, isDeductible: Boolean, isActive: Boolean, isAdmin: Boolean, isDefault: Boolean, resultHandler: (NetworkResult<HolidayType>) -> Unit) {
        request(
            HolidayType.serializer(), "type", listOf(
                "name" to name,
                "is_deductible" to isDeductible.toInt(),
                "is_active" to isActive.toInt(),
                "is_admin" to isAdmin.toInt(),
                "is_default" to isDefault.toInt(),
            ), method = HTTP.Method.POST
        ) {
            // add receives the result whether or not the post succeeded; the handler then gets the
            // same object.
            typeCache.add(it)
            resultHandler(it)
        }
    }

    fun putType(type: HolidayType, resultHandler: (NetworkResult<Boolean>) -> Unit) {
        request(
            Boolean.serializer(), "type/${type.id}", listOf(
                "name" to type.name,
                "is_deductible" to type.isDeductible.toInt(),
                "is_active" to type.isActive.toInt(),
                "is_admin" to type.isAdmin.toInt(),
                "is_default" to type.isDefault.toInt(),
            ), method = HTTP.Method.PUT
        ) {
            // The server only answers true or false, so the cache is updated with the caller's own
            // type, and only on success.
            if (it.isSuccess) {
                typeCache.update(type)
            }
            resultHandler(it)
        }
    }

    fun delete(id: String, resultHandler: (NetworkResult<Boolean>) -> Unit) {
        // The bare id as path with DELETE removes the request; no cache is touched.
        request(
            Boolean.serializer(),
            id,
            method = HTTP.Method.DELETE,
            resultHandler = resultHandler
        )
    }
}
