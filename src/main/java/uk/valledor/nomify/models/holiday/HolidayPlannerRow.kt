/*
 * Pairs one holiday date with a request that may be null.
 */
package uk.valledor.nomify.models.holiday

data class HolidayPlannerRow(
    val day: HolidayDate,
    val request: HolidayRequest?
)
