package uk.valledor.nomify.processors

import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat
import uk.valledor.nomify.models.holiday.HolidayRequest
import uk.valledor.nomify.models.holiday.HolidayStatus

/**
 * Splits everyone's requests by status, and each status into one section per month of the
 * request's start, earliest first. Each names list holds the headers of its sections, by index.
 */
class AdminHolidayProcessor(requests: List<HolidayRequest>) {

    companion object {
        private val formatter = DateTimeFormat.forPattern("MMMM yyyy")

        /** A request with no dates at all counts as starting today. */
        private fun start(request: HolidayRequest): LocalDate =
            request.date?.start ?: request.days.minOfOrNull { it.day } ?: LocalDate.now()

        /** Groups by month, keeping the order of the already sorted input. */
        private fun sections(requests: List<HolidayRequest>): List<List<HolidayRequest>> =
            requests.groupBy { start(it).withDayOfMonth(1) }.values.toList()

        private fun names(sections: List<List<HolidayRequest>>): List<String> =
            sections.map { start(it.first()).toString(formatter) }
    }

    private val sorted = requests.sortedBy { start(it) }

    val allSections = sections(sorted)
    /** A missing response or status is treated as pending. */
    val pendingSections = sections(sorted.filter { it.response?.status == null || it.response?.status == HolidayStatus.PENDING })
    val approvedSections = sections(sorted.filter { it.response?.status == HolidayStatus.APPROVED })
    val rejectedSections = sections(sorted.filter { it.response?.status == HolidayStatus.REJECTED })
    /** Requests whose owner asked to cancel them. */
    val cancelSections = sections(sorted.filter { it.isCancelled })

    val allNames = names(allSections)
    val pendingNames = names(pendingSections)
    val approvedNames = names(approvedSections)
    val rejectedNames = names(rejectedSections)
    val cancelNames = names(cancelSections)
}
