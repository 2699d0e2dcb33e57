/*
 * Wraps the configuration part of the API. Each method turns its arguments into a sub-path and a
 * list of form parameters, then passes them to the inherited request call along with a serializer
 * for the expected reply. That call delivers a NetworkResult to the caller's handler. Optional
 * arguments left null are not sent, so a caller can change a single setting. Boolean flags are
 * converted with toInt before sending. putNominations alone runs inside a coroutine launched on
 * GlobalScope, so it returns a Job and does its work on the default dispatcher rather than the
 * calling thread.
 */
package uk.valledor.nomify.network

import android.graphics.Bitmap
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate
import org.joda.time.format.ISODateTimeFormat
import uk.valledor.corenetwork.HTTP
import uk.valledor.corenetwork.NetworkCore
import uk.valledor.nomify.config.StandardConfig
import uk.valledor.nomify.extensions.toInt
import uk.valledor.nomify.models.internal.NetworkResult
import uk.valledor.nomify.models.misc.Domain
import uk.valledor.nomify.models.misc.ThemeSettings
import uk.valledor.nomify.utilities.ImageUploadProcessor

class NetworkConfig(core: NetworkCore, path: String): NetworkEndpoint(core, path)
{
	/**
	 * Fetches the whole configuration from the endpoint's own path, with no sub-path or
	 * parameters.
	 */
	fun get(resultHandler: (NetworkResult<StandardConfig>) -> Unit) {
		return request(StandardConfig.serializer(), resultHandler = resultHandler)
	}

	/**
	 * Lists access domains from the access sub-path; postDomain and deleteDomain add to and remove
	 * from the same collection.
	 */
	fun getAccess(resultHandler: (NetworkResult<List<Domain>>) -> Unit) {
		return request(ListSerializer(Domain.serializer()), path = "access", resultHandler = resultHandler)
	}

	fun getThemes(resultHandler: (NetworkResult<List<ThemeSettings>>) -> Unit) {
		return request(ListSerializer(ThemeSettings.serializer()), path = "themes", resultHandler = resultHandler)
	}

	/**
	 * Returns the Job from GlobalScope.launch, not the result; the outcome reaches only
	 * resultHandler, and the bitmap encoding below does not block the caller.
	 */
	fun putNominations(name: String? = null, description: String? = null, start: LocalDate? = null, end: LocalDate? = null, image: Bitmap? = null, resultHandler: (NetworkResult<Boolean>) -> Unit) = GlobalScope.launch {
		val parameters = mutableListOf<Pair<String, String>>()
		val formatter = ISODateTimeFormat.dateTimeNoMillis()
		// Each date becomes midnight of that day in UTC, so the server sees the same day boundary
		// whatever the device's time zone. The formatter prints it in ISO form with seconds and a
		// Z offset but no milliseconds.
		val startTime = start?.toDateTimeAtStartOfDay(DateTimeZone.UTC)
		val endTime = end?.toDateTimeAtStartOfDay(DateTimeZone.UTC)

		if(name != null) parameters.add("nominations.awards.name" to name)
		if(description != null) parameters.add("nominations.awards.description" to description)
		if(startTime != null) parameters.add("nominations.date.start" to formatter.print(startTime))
		if(endTime != null) parameters.add("nominations.date.end" to formatter.print(endTime))
		// The icon travels as a base64 string from ImageUploadProcessor, in the same parameter
		// list as the text fields.
		if(image != null) parameters.add("nominations.awards.icon" to ImageUploadProcessor().base64(image))

		// Even with every argument null the PUT is still sent, with an empty parameter list.
		return@launch request(Boolean.serializer(), params = parameters, method = HTTP.Method.PUT, resultHandler = resultHandler)
	}

	/**
	 * Each non-null flag toggles one module. The list keeps Booleans until the final map converts
	 * them with toInt.
	 */
	fun putAppSettings(feed: Boolean? = null, stars: Boolean? = null, points: Boolean? = null, nominations: Boolean? = null, holiday: Boolean? = null, profile: Boolean? = null, people: Boolean? = null, rewards: Boolean? = null, prereg: Boolean? = null, events: Boolean? = null, resultHandler: (NetworkResult<Boolean>) -> Unit) {
		val parameters = mutableListOf<Pair<String, Boolean>>()

		if(feed != null) parameters.add("feed.is_active" to feed)
		if(stars != null) parameters.add("stars.is_active" to stars)
		if(points != null) parameters.add("points.is_active" to points)
		if(nominations != null) parameters.add("nominations.is_active" to nominations)
		if(holiday != null) parameters.add("holiday.is_active" to holiday)
		if(profile != null) parameters.add("profile.is_active" to profile)
		if(people != null) parameters.add("people.is_active" to people)
		if(rewards != null) parameters.add("rewards.is_active" to rewards)
		// prereg is the one flag not named is_active; it is stored under the people section.
		if(prereg != null) parameters.add("people.prereg" to prereg)
		if(events != null) parameters.add("events.is_active" to events)

		// There is no empty-list shortcut here, unlike putHolidaySettings and putPrivacySettings,
		// so a call with no flags still makes a PUT.
		return request(Boolean.serializer(), params = parameters.map { it.first to it.second.toInt() }, method = HTTP.Method.PUT, resultHandler = resultHandler)
	}

	/**
	 * Mixes two integer settings with one Boolean, which is converted with toInt so that all
	 * values share the Int list type.
	 */
	fun putHolidaySettings(startMonth: Int? = null, maximumRollover: Int? = null, overbookingAllowed: Boolean? = null, resultHandler: (NetworkResult<Boolean>) -> Unit) {
		val parameters = mutableListOf<Pair<String, Int>>()

		if(startMonth != null) parameters.add("holiday.start.month" to startMonth)
		if(maximumRollover != null) parameters.add("holiday.rollover.max" to maximumRollover)
		if(overbookingAllowed != null) parameters.add("holiday.allow_overbooking" to overbookingAllowed.toInt())

		// With nothing to change, the handler is called at once on the calling thread with a
		// result built from true and null, and no request is made.
		if(parameters.isEmpty()) {
			return resultHandler(NetworkResult(true, null))
		} else {
			return request(Boolean.serializer(), params = parameters, method = HTTP.Method.PUT, resultHandler = resultHandler)
		}
	}

	/**
	 * Follows the putHolidaySettings pattern: every value is a Boolean converted with toInt, and
	 * an empty list short-circuits to an immediate result.
	 */
	fun putPrivacySettings(mobileNotifications: Boolean? = null, emailNotifications: Boolean? = null, announceBirthday: Boolean? = null, starsOnlyMe: Boolean? = null, resultHandler: (NetworkResult<Boolean>) -> Unit) {
		val parameters = mutableListOf<Pair<String, Int>>()

		if(mobileNotifications != null) parameters.add("notifications.permissions.mobile" to mobileNotifications.toInt())
		if(emailNotifications != null) parameters.add("notifications.permissions.email" to emailNotifications.toInt())
		if(announceBirthday != null) parameters.add("profile.permissions.announcebirthday" to announceBirthday.toInt())
		if(starsOnlyMe != null) parameters.add("stars.permissions.onlyme" to starsOnlyMe.toInt())

		if(parameters.isEmpty()) {
			return resultHandler(NetworkResult(true, null))
		} else {
			return request(Boolean.serializer(), params = parameters, method = HTTP.Method.PUT, resultHandler = resultHandler)
		}
	}

	/**
	 * The theme id goes into the path as theme/<id> rather than being sent as a parameter.
	 */
	fun putTheme(id: String, resultHandler: (NetworkResult<Boolean>) -> Unit) {
		return request(Boolean.serializer(), path = "theme/$id", method = HTTP.Method.PUT, resultHandler = resultHandler)
	}

	/**
	 * Creates an access entry from a domain string, and the reply is parsed as a single Domain.
	 */
	fun postDomain(domain: String, resultHandler: (NetworkResult<Domain>) -> Unit) {
		return request(Domain.serializer(), path = "access", params = listOf("domain" to domain), method = HTTP.Method.POST, resultHandler = resultHandler)
	}

	/**
	 * Removes an entry by id through the path access/<id>.
	 */
	fun deleteDomain(id: String, resultHandler: (NetworkResult<Boolean>) -> Unit) {
		return request(Boolean.serializer(), path = "access/$id", method = HTTP.Method.DELETE, resultHandler = resultHandler)
	}
}
