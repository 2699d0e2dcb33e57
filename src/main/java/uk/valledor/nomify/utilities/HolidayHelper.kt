package uk.valledor.nomify.utilities

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import android.provider.CalendarContract
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.sybemex.cosmocalendar.selection.SelectionState

import org.joda.time.DateTimeZone
import org.joda.time.LocalDate

import uk.valledor.nomify.models.holiday.HolidayDate
import uk.valledor.nomify.models.holiday.HolidayRequest
import uk.valledor.nomify.models.holiday.HolidayStatus

object HolidayHelper {
    
    enum class ExportResult {
        SUCCESS, FAIL, PARTIAL_SUCCESS
    }
    
    /**
     * Attempt to add all the holiday requests in the list to the Android calendar
     * resultHandler is passed SUCCESS, PARTIAL_SUCCESS or FAIL
     */
    fun export(requests: List<HolidayRequest>, fragment: Fragment, resultHandler: (ExportResult) -> Unit) {
        // When a permission is missing, this returns without calling resultHandler. The grant
        // result goes to the fragment's onRequestPermissionsResult with request code 197, so
        // export has to be called again after that.
        if (!checkPermissionsGranted(fragment)) return
        
        val resolver = fragment.requireContext().contentResolver
        
        // The inserts run in a later message on this thread's looper, so export returns before any
        // result is reported.
        Handler().post {
            var fail = 0
            var success = 0
            for (request in requests) {
                for (event in splitIntoEvents(request, resolver)) {
                    // A failed insert counts against the result and the loop carries on, so one
                    // bad event does not stop the rest.
                    try {
                        resolver.insert(CalendarContract.Events.CONTENT_URI, event)
                        success++
                    } catch (e: Exception) {
                        fail++
                    }
                }
            }
            
            when {
                (fail == 0 && success > 0) -> resultHandler(ExportResult.SUCCESS)
                (success > fail) -> resultHandler(ExportResult.PARTIAL_SUCCESS)
                else -> resultHandler(ExportResult.FAIL)
            }
        }
    }
    
    private fun checkPermissionsGranted(fragment: Fragment): Boolean {
        val permissions: MutableList<String> = mutableListOf()
        
        if (ContextCompat.checkSelfPermission(fragment.requireContext(), Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_CALENDAR)
        }
        
        if (ContextCompat.checkSelfPermission(fragment.requireContext(), Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_CALENDAR)
        }
        
        if (permissions.isNotEmpty()) {
            fragment.requestPermissions(permissions.toTypedArray(), Params.REQUEST_CALENDAR_PERMISSION)
        }
        
        // True only when both calendar permissions were already granted before this call.
        return permissions.isEmpty()
    }
    
    private fun splitIntoEvents(request: HolidayRequest, resolver: ContentResolver): List<ContentValues> {
        // Looked up once per request, and shared by every event split from it.
        val calendarId = getCalendarId(resolver)
        return makeRanges(request).map { range ->
            ContentValues().apply {
                put(CalendarContract.Events.DTSTART, range.start)
                put(CalendarContract.Events.DTEND, range.end)
                put(CalendarContract.Events.TITLE, generateTitle(request, range))
                put(CalendarContract.Events.DESCRIPTION, "Exported from Nomify")
                put(CalendarContract.Events.CALENDAR_ID, calendarId)
                // All-day events are kept in UTC, from the first day's midnight to the midnight
                // after the last day.
                put(CalendarContract.Events.EVENT_TIMEZONE, "UTC")
                put(CalendarContract.Events.ALL_DAY, true)
            }
        }
    }
    
    /**
     * makeRanges(request) breaks a HolidayRequest down into a list of date ranges
     * (start & end in milliseconds) for adding to the Android calendar
     *
     * Logic for grouping the HolidayRequest.days into ranges:
     *
     * Loop though days in request:
     * - If day is not a FULL day then make a range just for that day
     *   & add it to the ranges (can't group this with other
     *   half days as they might be at different times of the same day).
     *
     * - Start a FULL day range & grow it by adding consecutive FULL days
     *   until we reach a day which breaks the sequence, add the completed
     *   range to the ranges and start a new one
     */
    private fun makeRanges(request: HolidayRequest): List<DateRange> {
        val output : MutableList<DateRange> = mutableListOf()
        
        var dateRangeBuffer : MutableList<HolidayDate> = mutableListOf()
        var rangeStart = null as LocalDate?
        var rangeEnd = null as LocalDate?
        
        // Loop through days in request, sorted by day
        for (day in request.days.sortedBy { it.day }) {
            // Only FULL days affect rangeStart, rangeEnd or the buffer, so a half day never closes
            // or extends a full-day range.
            when (day.type) {
                SelectionState.FULL -> {
                    if (rangeStart == null) {
                        // No day currently selected, start a new range
                        rangeStart = day.day
                    }
    
                    if ((rangeEnd != null) && (!daysAreConsecutive(rangeEnd, day.day))) {
                        // current day is not consecutive - so complete the current range and start a new one
                        output.add(DateRange(millis(rangeStart), millis(rangeEnd.plusDays(1)), dateRangeBuffer))
                        
                        rangeStart = day.day
                        rangeEnd = day.day
                        dateRangeBuffer = mutableListOf(day)
                    }
                    else {
                        // The day follows the current range end in calendar order
                        // For example 26th November & 27th Nov
                        // So add it to the current range
                        rangeEnd = day.day
                        dateRangeBuffer.add(day)
                    }
                }
                else -> output.add(DateRange(millis(day.day), millis(day.day.plusDays(1)), listOf(day)))
            }
        }
        
        if ((rangeStart != null) && (rangeEnd != null)) {
            output.add(DateRange(millis(rangeStart), millis(rangeEnd.plusDays(1)), dateRangeBuffer))
        }
        
        Log.i("@HolidayHelper", "Created ranges: $output")
        
        // Half-day ranges are added as they are met and a full-day range only when it closes, so
        // the output needs re-sorting. For example, full days 1, 2, 3 and 5 with a morning on 4
        // give [1–3], [4], [5].
        return output.sortedBy { it.start }
    }
    
    /**
     * plusDays crosses month and year ends, so 30 Nov and 1 Dec count as consecutive.
     */
    fun daysAreConsecutive(first: LocalDate, second: LocalDate) : Boolean {
        return (first.plusDays(1) == second)
    }
    
    /**
     * @return the event title: an AM/PM prefix for a single half day,
     * the comment (or holiday type name, or "Holiday" if blank) and a
     * status suffix for rejected or pending requests
     */
    private fun generateTitle(request: HolidayRequest, range: DateRange) : String {
        // The AM/PM prefix appears only when the range holds exactly one half day. A single FULL
        // day gets no prefix.
        val prefix = when {
            (range.days.size == 1) -> when (range.days[0].type) {
                SelectionState.MORNING -> "AM - "
                SelectionState.AFTERNOON -> "PM - "
                else -> ""
            }
            else -> ""
        }
        
        val suffix = when {
            request.response?.status == HolidayStatus.REJECTED -> " (Rejected)"
            (request.response?.status == null) || (request.response?.status == HolidayStatus.PENDING) -> " (Pending)"
            else -> ""
        }
        
        // A comment that is present but blank skips the type name and becomes "Holiday".
        var reason = request.comment ?: request.type.name
        if (reason.isBlank()) reason = "Holiday"
        
        return "$prefix$reason$suffix"
    }
    
    /**
     * Return the id of the first calendar on the device
     */
    @SuppressLint("Range")
    private fun getCalendarId(resolver: ContentResolver): String {
        val uri = Uri.parse("content://com.android.calendar/calendars")
        val requestedProperties = arrayOf("_id")
        val cursor: Cursor? = resolver.query(uri, requestedProperties, null, null, null)
        
        // Returns an empty string when the query gives no cursor or no rows.
        val calendarId = when {
            (cursor != null && cursor.moveToFirst()) -> {
                cursor.getString(cursor.getColumnIndex(requestedProperties.first()))
            }
            else -> ""
        }
        
        // The cursor is closed on every path, including when it has no rows.
        cursor?.close()
        return calendarId
    }
    
    /**
     * Converts the local date to epoch millis for its midnight in UTC, as all-day events need
     */
    private fun millis(from: LocalDate) : Long {
        return from.toDateTimeAtStartOfDay(DateTimeZone.UTC).millis
    }
    
    data class DateRange(val start: Long, val end: Long, val days: List<HolidayDate>)
}
