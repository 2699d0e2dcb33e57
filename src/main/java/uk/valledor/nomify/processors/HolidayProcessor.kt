/*
 * Splits holiday requests into cached lists by status and by start date relative to today, read
 * through get. Two private filter overloads, one for status and one for date, are chained by lazy
 * properties. Each list is computed once on first access, so today's date is fixed at that moment.
 */
package uk.valledor.nomify.processors

import org.joda.time.LocalDate
import uk.valledor.nomify.models.holiday.HolidayRequest
import uk.valledor.nomify.models.holiday.HolidayStatus

/**
 * Processes holidays data
 */
internal class HolidayProcessor(val original: List<HolidayRequest>) {

    /** Types of filters data can be requested with */
    sealed class FilterType {
        data class Future(val status: HolidayStatus?) : FilterType()
        object Past : FilterType()
    }

    /** Filters the list */
    private fun filter(requests: List<HolidayRequest>, status: HolidayStatus): List<HolidayRequest> {
        // A missing response or status counts as pending, while other statuses need an exact
        // match.
        return if (status == HolidayStatus.PENDING) {
            requests.filter {
                it.response?.status == HolidayStatus.PENDING ||
                        it.response?.status == null
            }
        } else {
            requests.filter { it.response?.status == status }
        }
    }

    /** Split in past and future */
    private fun filter(holidays: List<HolidayRequest>, isPast: Boolean): List<HolidayRequest> {
        return if (isPast) {
            val cutOff = LocalDate.now()
            holidays.filter {
                // A request without a start date takes the cut-off itself. It is therefore never
                // past (not before today) and always future (not before the cut-off).
                val date = it.date?.start ?: cutOff
                date < cutOff
            }
        } else {
            // Future reaches back 31 days, so a request that started 10 days ago appears in both
            // the future and past lists.
            val cutOff = LocalDate.now().minusDays(31)
            holidays.filter {
                val date = it.date?.start ?: cutOff
                date >= cutOff
            }
        }
    }

    /** Initialise always pending */
    private val pending by lazy {
        filter(filter(original, HolidayStatus.PENDING), false)
    }

    /** Initialise always approved */
    private val approved by lazy {
        filter(filter(original, HolidayStatus.APPROVED), false)
    }

    /** Initialise always rejected */
    private val rejected by lazy {
        filter(filter(original, HolidayStatus.REJECTED), false)
    }

    /** Initialise always in the future */
    private val future by lazy {
        // No status filter is applied, so rejected requests within the window are included.
        filter(original, false)
    }

    /** Initialise always in the past */
    private val past by lazy {
        // Only approved requests appear in the past list.
        filter(filter(original, HolidayStatus.APPROVED), true)
    }

    /** Perform filtering */
    operator fun get(filter: FilterType): List<HolidayRequest> {
        return when (filter) {
            is FilterType.Past -> past
            is FilterType.Future -> when (filter.status) {
                HolidayStatus.PENDING -> pending
                HolidayStatus.APPROVED -> approved
                HolidayStatus.REJECTED -> rejected
                null -> future
            }
        }
    }
}
