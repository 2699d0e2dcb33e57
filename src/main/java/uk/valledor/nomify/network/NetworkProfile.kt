/*
 * Exposes user-profile operations of a remote API as callback-based methods. Each method picks a
 * path relative to this endpoint, an HTTP method and either form-style params or a JSON body, then
 * passes them, with a serializer for the expected response type, to the inherited request helper,
 * which reports back through resultHandler as a NetworkResult. Three in-memory caches hold the
 * user list, the avatar list and the status list; getAll, getAvatars and getStatuses fill them
 * from the network and serve from them afterwards, while every other read always goes to the
 * network. SessionData supplies the logged-in user and the admin flag. putProfilePicture is the
 * one method that works inside a coroutine and hands back its Job.
 */
package uk.valledor.nomify.network

import android.graphics.Bitmap
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import org.joda.time.LocalDate
import org.joda.time.format.ISODateTimeFormat
import uk.valledor.corenetwork.HTTP
import uk.valledor.corenetwork.NetworkCore
import uk.valledor.corenetwork.TokenType
import uk.valledor.nomify.extensions.toInt
import uk.valledor.nomify.models.core.Avatar
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.models.holiday.HolidayContractPeriod
import uk.valledor.nomify.models.holiday.HolidayStats
import uk.valledor.nomify.models.holiday.Toil
import uk.valledor.nomify.models.internal.NetworkResult
import uk.valledor.nomify.models.misc.ConfigPermissions
import uk.valledor.nomify.models.misc.ProfileStatus
import uk.valledor.nomify.models.misc.Stats
import uk.valledor.nomify.utilities.ImageUploadProcessor
import java.util.Locale

class NetworkProfile(core: NetworkCore, path: String) : NetworkEndpoint(core, path) {

    /**
     * Filled only by the unfiltered getAll and holds the list as the server returned it, without
     * the logged-in user that addSelf may append; nothing in this class clears it, so without
     * forceRefresh a filled cache is served for the life of this object.
     */
    val cache = NetworkCache<User>()
    val avatarCache = NetworkCache<Avatar>()
    val statusCache = NetworkCache<ProfileStatus>()

    /**
     * No path is given, so the request goes to the endpoint's base path.
     */
    fun get(resultHandler: (NetworkResult<User>) -> Unit) {
        request(User.serializer(), resultHandler = resultHandler)
    }

    fun get(id: String, resultHandler: (NetworkResult<User>) -> Unit) {
        request(User.serializer(), id, resultHandler = resultHandler)
    }

    fun getAvatar(id: String, resultHandler: (NetworkResult<Avatar>) -> Unit) {
        request(Avatar.serializer(), "avatars/" + id, resultHandler = resultHandler)
    }

    fun getAvatars(forceRefresh: Boolean, resultHandler: (NetworkResult<List<Avatar>>) -> Unit) {
        // forceRefresh skips the cache check; the whole result, error included, is passed to
        // avatarCache.set before the caller sees it.
        if (forceRefresh || avatarCache.isEmpty()) {
            request(ListSerializer(Avatar.serializer()), "avatars") { result ->
                avatarCache.set(result)
                resultHandler(result)
            }
        }
        else {
            // On a cache hit the handler runs at once on the caller's thread with a null error,
            // while a miss answers later through request, so callers must cope with both timings.
            resultHandler(NetworkResult(avatarCache.items, null))
        }
    }

    fun getPoints(resultHandler: (NetworkResult<Stats>) -> Unit) {
        request(Stats.serializer(), "stats", resultHandler = resultHandler)
    }

    // Appends the logged-in user to the list when requested and available
    private fun addSelf(
        includeSelf: Boolean,
        result: NetworkResult<List<User>>
    ): NetworkResult<List<User>>  {
        // Appends only when includeSelf is true, a user is logged in and the result holds a list;
        // otherwise the result is returned untouched. For example, a server list [A, B] and
        // logged-in user C yield [A, B, C] with the original error kept. The user is appended
        // without checking whether the list already contains them.
        if (includeSelf) {
            SessionData.user?.let { loggedInUser ->
                result.result?.let { originalResult ->
                    return NetworkResult(listOf(*originalResult.toTypedArray(), loggedInUser), result.error)
                }
            }
        }
        return result
    }

    fun getAll(
        forceRefresh: Boolean = false,
        includeSelf: Boolean = false,
        resultHandler: (NetworkResult<List<User>>) -> Unit) {

        // Because the cache stores the list without the logged-in user and addSelf runs on each
        // delivery, calls with different includeSelf values can share one cache.
        if (forceRefresh || cache.isEmpty()) {
            request(
                ListSerializer(User.serializer()),
                "all",
                params = listOf(Pair("hide_inactive", (!SessionData.isAdmin()).toInt())),
                resultHandler = { result ->
                    cache.set(result)
                    resultHandler(addSelf(includeSelf, result))
                }
            )
        }
        else {
            resultHandler(addSelf(includeSelf, NetworkResult(cache.items, null)))
        }
    }

    /**
     * The keyword search neither reads nor writes the cache, so filtered results never replace the
     * full cached list.
     */
    fun getAll(filter: String, resultHandler: (NetworkResult<List<User>>) -> Unit) {
        request(
            ListSerializer(User.serializer()),
            "all",
            params = listOf(Pair("keyword", filter)),
            resultHandler = resultHandler
        )
    }

    fun getPermissions(userId: String, resultHandler: (NetworkResult<ConfigPermissions>) -> Unit) {
        request(ConfigPermissions.serializer(), "$userId/permissions", resultHandler = resultHandler)
    }

    fun getApprovers(userId: String, resultHandler: (NetworkResult<List<User>>) -> Unit) {
        request(ListSerializer(User.serializer()), "$userId/approvers", resultHandler = resultHandler)
    }

    fun getApprovees(userId: String, resultHandler: (NetworkResult<List<User>>) -> Unit) {
        request(ListSerializer(User.serializer()), "$userId/approvees", resultHandler = resultHandler)
    }

    fun getToil(userId: String, resultHandler: (NetworkResult<List<Toil>>) -> Unit) {
        request(ListSerializer(Toil.serializer()), "$userId/toil", resultHandler = resultHandler)
    }

    fun getStatuses(resultHandler: (NetworkResult<List<ProfileStatus>>) -> Unit) {
        // Unlike getAvatars there is no forceRefresh, so once statusCache is non-empty the network
        // is not asked again.
        if (statusCache.isEmpty()) {
            request(ListSerializer(ProfileStatus.serializer()), "status") { result ->
                statusCache.set(result)
                resultHandler(result)
            }
        } else {
            resultHandler(NetworkResult(statusCache.items, null))
        }
    }

    fun postPreRegister(
        email: String,
        firstname: String,
        lastname: String,
        resultHandler: (NetworkResult<User>) -> Unit) {
        request(
            User.serializer(),
            "pre-register",
            params = listOf(
                Pair("email", email),
                Pair("firstname", firstname),
                Pair("lastname", lastname)
            ),
            method = HTTP.Method.POST,
            resultHandler = resultHandler
        )
    }

    fun postRegister(
        email: String,
        resultHandler: (NetworkResult<Boolean>) -> Unit) {
        // Registration and password reset pass TokenType.APP, while every other call here leaves
        // requestType at the default of request.
        request(
            Boolean.serializer(),
            "quick-register",
            params = listOf(
                Pair("email", email),
            ),
            method = HTTP.Method.POST,
            requestType = TokenType.APP,
            resultHandler = resultHandler
        )
    }

    fun postPasswordReset(
        email: String,
        resultHandler: (NetworkResult<Boolean>) -> Unit) {
        request(
            Boolean.serializer(),
            "password-reset-request",
            params = listOf(
                Pair("email", email),
            ),
            method = HTTP.Method.POST,
            requestType = TokenType.APP,
            resultHandler = resultHandler
        )
    }

    fun postDevice(
        token: String,
        name: String,
        resultHandler: (NetworkResult<Boolean>) -> Unit) {
        // Both values are sent as POST params, name first, then token.
        request(
            Boolean.serializer(),
            "device",
            params = listOf(
                Pair("name", name),
                Pair("token", token),
            ),
            method = HTTP.Method.POST,
            resultHandler = resultHandler
        )
    }

    fun postHolidayEntitlement(
        userId: String,
        days: Float,
        resultHandler: (NetworkResult<Boolean>) -> Unit) {
        // Sends a single Float entitlement by POST to the same path that putHolidayAllowance
        // updates by PUT with the fuller set of fields.
        request(
            Boolean.serializer(),
            "$userId/holiday-entitlement",
            params = listOf(Pair("entitlement", days)),
            method = HTTP.Method.POST,
            resultHandler =  resultHandler
        )
    }

    fun postLogout(resultHandler: (NetworkResult<Boolean>) -> Unit) {
        request(
            Boolean.serializer(),
            "logout",
            method = HTTP.Method.POST,
            resultHandler = resultHandler
        )
    }

    fun postApprovers(
        userId: String,
        approverIds: List<String>,
        resultHandler: (NetworkResult<Boolean>) -> Unit) {

        // A local serializable class makes the body a JSON object, e.g. ids "a" and "b" encode to
        // {"approvers":["a","b"]}; this is the only call here that sends jsonBody instead of
        // params.
        @Serializable
        data class Params(
            val approvers: List<String>
        )

        // The path uses the singular "approver", as deleteApprover does, while getApprovers reads
        // from "approvers".
        request(
            Boolean.serializer(),
            "$userId/approver",
            jsonBody = Json.encodeToString(Params.serializer(), Params(approverIds)),
            method = HTTP.Method.POST,
            resultHandler = resultHandler)
    }

    fun postToil(
        userId: String,
        days: Float,
        reason: String,
        resultHandler: (NetworkResult<Boolean>) -> Unit) {
        request(
            Boolean.serializer(),
            "$userId/toil",
            params = listOf(
                Pair("amount", days),
                Pair("reason", reason),
            ),
            method = HTTP.Method.POST,
            resultHandler = resultHandler
        )
    }

    fun putDetails(
        id: String? = null,
        firstname: String,
        lastname: String,
        departmentId: String?,
        avatarId: String?,
        phone: String?,
        locationId: String?,
        birthday: LocalDate?,
        email: String?,
        resultHandler: (NetworkResult<Boolean>) -> Unit) {

        // Only non-null optional fields are sent, so a null argument leaves that field out of the
        // request; firstname and lastname are always included. A null id makes the request target
        // the base path.
        val params = mutableListOf<Pair<String, Any>>()

        departmentId?.let {
            params.add(Pair("department_id", it))
        }

        avatarId?.let {
            params.add(Pair("avatar_id", it))
        }

        phone?.let {
            // A blank phone, whether empty or whitespace only, is dropped, just like a null one.
            if (!it.isBlank()) {
                params.add(Pair("phone", it))
            }
        }

        email?.let {
            params.add(Pair("email", it))
        }

        params.add(Pair("firstname", firstname))
        params.add(Pair("lastname", lastname))

        birthday?.let {
            // ISODateTimeFormat.date() prints the date as yyyy-MM-dd, e.g. 1990-05-17.
            params.add(Pair("dob", ISODateTimeFormat.date().print(it)))
        }

        locationId?.let {
            params.add(Pair("location_id", it))
        }

        request(
            Boolean.serializer(),
            id,
            params = params,
            method = HTTP.Method.PUT,
            resultHandler = resultHandler
        )
    }

    fun putSelectedAvatar(
        id: String? = null,
        avatarId: String,
        resultHandler: (NetworkResult<Boolean>) -> Unit) {

        request(
            Boolean.serializer(),
            path = id,
            params = listOf(Pair("avatar_id", avatarId)),
            method = HTTP.Method.PUT,
            resultHandler = resultHandler
        )
    }

    fun putPassword(
        old: String,
        new: String,
        resultHandler: (NetworkResult<Boolean>) -> Unit) {

        request<Boolean>(
            Boolean.serializer(),
            "password",
            params = listOf(Pair("old_password", old), Pair("new_password", new)),
            method = HTTP.Method.PUT,
            resultHandler = resultHandler
        )
    }

    fun putManager(
        userId: String,
        isManager: Boolean,
        resultHandler: (NetworkResult<Boolean>) -> Unit) {
        // The path segment names the action, e.g. userId "42" with isManager false gives
        // "42/revokeismanager"; putAdmin and putActive follow the same pattern.
        request<Boolean>(
            Boolean.serializer(),
            "$userId/${if (isManager) "ismanager" else "revokeismanager"}",
            method = HTTP.Method.PUT,
            resultHandler = resultHandler
        )
    }

    fun putAdmin(
        userId: String,
        isAdmin: Boolean,
        resultHandler: (NetworkResult<Boolean>) -> Unit) {
        request<Boolean>(
            Boolean.serializer(),
            "$userId/${if (isAdmin) "isadmin" else "revokeisadmin"}",
            method = HTTP.Method.PUT,
            resultHandler = resultHandler
        )
    }

    fun putActive(
        userId: String,
        isActive: Boolean,
        resultHandler: (NetworkResult<Boolean>) -> Unit) {
        request<Boolean>(
            Boolean.serializer(),
            "$userId/${if (isActive) "activate" else "deactivate"}",
            method = HTTP.Method.PUT,
            resultHandler = resultHandler
        )
    }

    fun putHolidayAllowance(
        userId: String,
        entitlement: Double,
        isPercentageBased: Boolean,
        worksPublicHolidays: Boolean?,
        worksWeekends: Boolean?,
        year: Int?,
        contractedHours: Double?,
        contractPeriod: HolidayContractPeriod?,
        resultHandler: (NetworkResult<List<HolidayStats>>) -> Unit) {

        // With isPercentageBased the value is sent as a string built from the Double, e.g. 25.0
        // becomes "25.0%"; otherwise the Double itself is sent. Entitlement is always the first
        // param.
        val params = mutableListOf<Pair<String, Any>>(Pair("entitlement", if (isPercentageBased) "$entitlement%" else entitlement))

        worksPublicHolidays?.let {
            params.add(Pair("works_public_holidays", it))
        }

        worksWeekends?.let {
            params.add(Pair("works_weekends", it))
        }

        year?.let {
            params.add(Pair("year", it))
        }

        contractedHours?.let {
            params.add(Pair("contracted_hours", it))
        }

        contractPeriod?.let {
            // The contract period is sent as its toString() lowercased with the device's default
            // locale.
            params.add(Pair("contract_period", it.toString().lowercase(Locale.getDefault())))
        }

        request(
            ListSerializer(HolidayStats.serializer()),
            "$userId/holiday-entitlement",
            params = params,
            method = HTTP.Method.PUT,
            resultHandler = resultHandler
        )
    }

    fun putPermissions(
        userId: String,
        createPost: Boolean,
        createEvent: Boolean,
        resultHandler: (NetworkResult<Boolean>) -> Unit) {

        // Each flag is spread over three keys: createEvent sets create, edit and delete for
        // events, and createPost sets the same three for posts, so they cannot be set apart
        // through this method.
        val params = listOf<Pair<String, Boolean>>(
            Pair("events.permissions.create", createEvent),
            Pair("events.permissions.edit", createEvent),
            Pair("events.permissions.delete", createEvent),
            Pair("posts.permissions.create", createPost),
            Pair("posts.permissions.edit", createPost),
            Pair("posts.permissions.delete", createPost),
        )

        request<Boolean>(
            Boolean.serializer(),
            "$userId/permissions",
            params = params,
            method = HTTP.Method.PUT,
            resultHandler = resultHandler
        )
    }

    @OptIn(DelicateCoroutinesApi::class)
    fun putProfilePicture(
        bitmap: Bitmap,
        resultHandler: (NetworkResult<User>) -> Unit): Job {
        // GlobalScope.launch without a dispatcher runs on Dispatchers.Default, so the base64
        // encoding of the bitmap happens off the caller's thread; cancelling the returned Job
        // before request is reached stops the upload, and without a path it goes to the base path.
        return GlobalScope.launch {
            request(
                User.serializer(),
                params = listOf(Pair("avatar", ImageUploadProcessor().base64(bitmap))),
                method = HTTP.Method.PUT,
                resultHandler = resultHandler
            )
        }
    }

    fun putDates(
        id: String?,
        start: LocalDate?,
        end: LocalDate?,
        resultHandler: (NetworkResult<Boolean>) -> Unit) {
        // Each date that is present is printed as yyyy-MM-dd under its own key; a null date is
        // left out.
        val fmt = ISODateTimeFormat.date()

        val params = mutableListOf<Pair<String, Any>>()

        start?.let {
            params.add(Pair("date_start", fmt.print(it)))
        }

        end?.let {
            params.add(Pair("date_end", fmt.print(it)))
        }

        // With both dates null no request is made and the handler runs at once, on the caller's
        // thread, with true and no error.
        if (params.isEmpty()) {
            resultHandler(NetworkResult(true, null))
            return
        }

        request(
            Boolean.serializer(),
            id,
            params = params,
            method = HTTP.Method.PUT,
            resultHandler = resultHandler
        )
    }

    /**
     * Sends only the status id; statusCache is not touched, since it holds the list of statuses to
     * choose from.
     */
    fun putStatus(profileId: String, statusId: String, resultHandler: (NetworkResult<Boolean>) -> Unit) {
        request(
            Boolean.serializer(),
            "$profileId/status",
            params = listOf(Pair("status_id", statusId)),
            method = HTTP.Method.PUT,
            resultHandler = resultHandler
        )
    }

    /**
     * The approver to remove is named in the path, "$userId/approver/$approverId", so no params or
     * body are sent.
     */
    fun deleteApprover(userId: String, approverId: String, resultHandler: (NetworkResult<Boolean>) -> Unit) {
        request(
            Boolean.serializer(),
            "$userId/approver/$approverId",
            method = HTTP.Method.DELETE,
            resultHandler = resultHandler
        )
    }

    /**
     * Removes one TOIL entry by id, under the same "$userId/toil" path that getToil reads and
     * postToil writes.
     */
    fun deleteToil(userId: String, toilId: String, resultHandler: (NetworkResult<Boolean>) -> Unit) {
        request(
            Boolean.serializer(),
            "$userId/toil/$toilId",
            method = HTTP.Method.DELETE,
            resultHandler = resultHandler
        )
    }
}
