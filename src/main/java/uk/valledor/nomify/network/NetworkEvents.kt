/*
 * Wraps the events endpoint. It fetches attending and hosted event lists, an event's attendees and
 * export links, and creates, updates, deletes and sets attendance on events. Every call goes
 * through the inherited request helper, where the serializer fixes the result type and the
 * callback receives a NetworkResult. post and put build their payload inside a GlobalScope
 * coroutine and return its Job. Export links are held in linkCache between calls.
 */
package uk.valledor.nomify.network

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import org.joda.time.format.ISODateTimeFormat
import uk.valledor.corenetwork.HTTP
import uk.valledor.corenetwork.NetworkCore
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.models.feed.Event
import uk.valledor.nomify.models.holiday.ExportLink
import uk.valledor.nomify.models.internal.NetworkResult
import uk.valledor.nomify.utilities.ImageUploadProcessor

class NetworkEvents(core: NetworkCore, path: String) : NetworkEndpoint(core, path) {

    /**
     * Holds the export links between getExportLinks calls; each network fetch in that method
     * replaces its contents.
     */
    val linkCache = NetworkCache<ExportLink>()

    /**
     * Passes no sub-path and filters with is_going set to 1 plus the user id; getHosted does the
     * same with is_owned.
     */
    fun getAttending(userId: String, resultHandler: (NetworkResult<List<Event>>) -> Unit) = request(ListSerializer(Event.serializer()), null, listOf("is_going" to 1, "user_id" to userId), resultHandler = resultHandler)

    fun getHosted(userId: String, resultHandler: (NetworkResult<List<Event>>) -> Unit) = request(ListSerializer(Event.serializer()), null, listOf("is_owned" to 1, "user_id" to userId), resultHandler = resultHandler)

    /**
     * The sub-path puts the id before attendees, so id 42 gives "42/attendees".
     */
    fun getAttendees(eventId: String, resultHandler: (NetworkResult<List<User>>) -> Unit) = request(ListSerializer(User.serializer()), "$eventId/attendees", resultHandler = resultHandler)

    fun getExportLinks(forceRefresh: Boolean, completion: (result: NetworkResult<List<ExportLink>>)->Unit) {
        // Answers from the cache with no request unless forceRefresh is true or the cache is
        // empty; otherwise it fetches "export" and stores the result before the callback runs.
        if (!forceRefresh && !linkCache.isEmpty()) completion(NetworkResult(linkCache.items, null))
        else request(ListSerializer(ExportLink.serializer()), "export", resultHandler = { result ->
            linkCache.set(result)
            completion(result)
        })
    }

    fun post(event: Event, resultHandler: (NetworkResult<Event>) -> Unit) = GlobalScope.launch {
        // Typed request body; its fields have no defaults, so the default Json writes null ones
        // such as image or latitude as JSON nulls.
        @Serializable
        data class Param(val name: String,
                         val description: String,
                         val postcode: String,
                         val location: String,
                         val date: String,
                         @SerialName("host_is_company")
                         val isCompany: Int,
                         var longitude: Double?,
                         var latitude: Double?,
                         var image: String?,
                         var departments: List<String>?,
                         var users: List<String>?)

        // Prints the event date as a full ISO 8601 date-time with milliseconds and offset; put
        // uses the same format.
        val format = ISODateTimeFormat.dateTime()

        // Arguments are positional and must follow Param's field order; departments and users are
        // reduced to their ids, and any pending image is sent base64-encoded.
        val body = Param(
            event.title,
            event.body,
            event.location.postcode,
            event.location.name,
            format.print(event.date.eventDate),
            if (event.isFromCompany) 1 else 0,
            event.location.longitude,
            event.location.latitude,
            event.uploadingImage?.let { ImageUploadProcessor().base64(it) },
            event.uploadingDepartments?.map { it.id },
            event.uploadingUsers?.map { it.id }
        )
        val jsonBody = Json.encodeToString(Param.serializer(), body)
        // Posts to the endpoint path with no id and decodes the created Event.
        request(Event.serializer(), method = HTTP.Method.POST, resultHandler = resultHandler, jsonBody = jsonBody)
    }

    fun put(event: Event, resultHandler: (NetworkResult<Event>) -> Unit) = GlobalScope.launch {
        // Send the image field only when the event has no image yet or a new one is being uploaded
        val includeImage = (event.image == null || event.uploadingImage != null)
        val format = ISODateTimeFormat.dateTime()

        // Sent as parameters, not a JSON body; departments and users are not part of an update.
        val params = mutableListOf<Pair<String, Any>>(
            "name" to event.title,
            "description" to event.body,
            "postcode" to event.location.postcode,
            "location" to event.location.name,
            "date" to format.print(event.date.eventDate),
            "host_is_company" to if (event.isFromCompany) 1 else 0
        )

        // Coordinates are added only when present, so absent ones are omitted.
        event.location.longitude?.let { params.add("longitude" to it) }
        event.location.latitude?.let { params.add("latitude" to it) }

        // If the event has no image and none is being uploaded, image is sent as an empty string.
        if (includeImage) {
            event.uploadingImage?.let {
                params.add("image" to ImageUploadProcessor().base64(it))
            } ?: params.add("image" to "")
        }

        request(Event.serializer(), event.id, params, method = HTTP.Method.PUT, resultHandler = resultHandler)
    }

    fun putGoing(id: String, isGoing: Boolean, resultHandler: (NetworkResult<Boolean>) -> Unit) {
        // For id "7" and isGoing true the path becomes "7/going".
        val action = if (isGoing) "going" else "notgoing"
        val uri = "$id/${action}"

        request(Boolean.serializer(), uri, method = HTTP.Method.PUT, resultHandler = resultHandler)
    }

    fun delete(id: String, resultHandler: (NetworkResult<Boolean>) -> Unit) {
        // Sends DELETE to the event id path and decodes the reply as a Boolean.
        request(Boolean.serializer(), id, method = HTTP.Method.DELETE, resultHandler = resultHandler)
    }
}
