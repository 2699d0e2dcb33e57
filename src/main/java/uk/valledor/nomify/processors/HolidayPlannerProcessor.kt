/*
 * Turns holiday requests into day-by-day planner sections and the month headings for them. The
 * constructor drops rejected requests and groups each requested day under its date. It then fills
 * the gaps between dates and derives headings from the filled list. The pending and approved views
 * filter the grouped data before refilling gaps, and are built lazily on first use.
 */
package uk.valledor.nomify.processors

import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat
import uk.valledor.nomify.models.holiday.HolidayDate
import uk.valledor.nomify.models.holiday.HolidayPlannerMonth
import uk.valledor.nomify.models.holiday.HolidayPlannerRow
import uk.valledor.nomify.models.holiday.HolidayRequest
import uk.valledor.nomify.models.holiday.HolidayStatus

/**
 * Helps process the holiday planner
 */
internal class HolidayPlannerProcessor(original: List<HolidayRequest>) {

    companion object {
        /** Group by day */
        fun groupByDay(requests: List<HolidayRequest>): List<List<HolidayPlannerRow>> {
            // Keyed by date, so one date collects a row for every request covering it.
            val data = mutableMapOf<LocalDate, MutableList<HolidayPlannerRow>>()
            requests.forEach { request ->
                request.days.forEach { date ->
                    if (data[date.day] == null) {
                        data[date.day] = mutableListOf()
                    }
                    data[date.day]?.add(HolidayPlannerRow(date, request))
                }
            }
            // Map order follows first insertion, not date, so lists are sorted by their first
            // row's date. Every list holds at least one row, so first() cannot fail here.
            return data.values.sortedBy { it.first().day?.day }
        }

        /** Add empty days */
        fun addEmptyDays(requests: List<List<HolidayPlannerRow>>): List<List<HolidayPlannerRow>> {
            val data = requests.toMutableList()
            val newList = mutableListOf<List<HolidayPlannerRow>>()
            // Extend the list up to today if the last day is in the past
            data.lastOrNull()?.firstOrNull()?.day?.day?.let { lastDate ->
                if (lastDate < LocalDate.now()) {
                    // Input must already be in date order, because only the last list is compared
                    // with today. If it is earlier, a placeholder row with no request is appended
                    // for today.
                    data.add(listOf(HolidayPlannerRow(HolidayDate.make(LocalDate.now()), null)))
                }
            }
            var index = 0
            data.forEach { list ->
                newList.add(list)
                // Pre-increment makes data[index] the following list. For days on the 3rd and 6th,
                // placeholder rows for the 4th and 5th are inserted. If the next date is not
                // later, nothing is added.
                if (++index < data.size) {
                    // Fill the gap between this day and the next one
                    list.firstOrNull()?.day?.day?.let { date ->
                        data[index].firstOrNull()?.day?.day?.let { nextDate ->
                            var currentDate = date.plusDays(1)
                            while (currentDate < nextDate) {
                                newList.add(listOf(HolidayPlannerRow(HolidayDate.make(currentDate), null)))
                                currentDate = currentDate.plusDays(1)
                            }
                        }
                    }
                }
            }
            return newList
        }

        /** Generate months */
        fun generateMonths(requests: List<List<HolidayPlannerRow>>): List<HolidayPlannerMonth> {
            val formatter = DateTimeFormat.forPattern("MMMM yyyy")
            val data = mutableListOf<HolidayPlannerMonth>()
            // Each month name is added once, using the first date seen in it, so headings keep the
            // sections' order.
            requests.mapNotNull { list -> list.firstOrNull()?.day?.day }.forEach { date ->
                val name = date.toString(formatter)
                if (data.none { it.name == name }) {
                    data.add(HolidayPlannerMonth(date, name))
                }
            }
            return data
        }

        /** Filters the list */
        fun filter(
            requests: List<List<HolidayPlannerRow>>,
            status: HolidayStatus
        ): List<List<HolidayPlannerRow>> {
            // Remove empty lists
            return if (status == HolidayStatus.PENDING) {
                // A missing response or status counts as pending. A row without a request also
                // passes, since the chain yields null.
                requests.map { list ->
                    list.filter { item ->
                        item.request?.response?.status == HolidayStatus.PENDING ||
                                item.request?.response?.status == null
                    }
                }
            } else {
                requests.map { list ->
                    list.filter { item ->
                        item.request?.response?.status == status ||
                                item.request == null
                    }
                }
            }.filter { it.isNotEmpty() }
        }
    }

    /** All days as they are */
    val allSectionsRaw = groupByDay(original.filter { it.response?.status != HolidayStatus.REJECTED })

    /** All days in calendar format */
    val allSections = addEmptyDays(allSectionsRaw)

    /** All months */
    val allMonths: List<HolidayPlannerMonth> = generateMonths(allSections)

    /**
     * Built from the raw grouping rather than allSections, so gaps are refilled after filtering.
     */
    val pendingSections by lazy { addEmptyDays(filter(allSectionsRaw, HolidayStatus.PENDING)) }
    val pendingMonths: List<HolidayPlannerMonth> by lazy { generateMonths(pendingSections) }

    val approvedSections by lazy { addEmptyDays(filter(allSectionsRaw, HolidayStatus.APPROVED)) }
    val approvedMonths: List<HolidayPlannerMonth> by lazy { generateMonths(approvedSections) }

    /** Pair data and months */
    fun get(filter: HolidayStatus?): Pair<List<List<HolidayPlannerRow>>, List<HolidayPlannerMonth>> {
        // A null or REJECTED filter falls back to the unfiltered sections, which already exclude
        // rejected requests.
        return when (filter) {
            HolidayStatus.APPROVED -> Pair(approvedSections, approvedMonths)
            HolidayStatus.PENDING -> Pair(pendingSections, pendingMonths)
            else -> Pair(allSections, allMonths)
        }
    }
}
