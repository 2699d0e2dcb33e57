/*
 * Names a planner month and tests whether a holiday date falls within it.
 */
package uk.valledor.nomify.models.holiday

import org.joda.time.LocalDate

data class HolidayPlannerMonth(
    val date: LocalDate,
    val name: String
) {
    fun contains(day: HolidayDate): Boolean {
        // The year is compared too, so one month in another year won't match.
        return day.day.monthOfYear == this.date.monthOfYear && day.day.year == this.date.year
    }
}
