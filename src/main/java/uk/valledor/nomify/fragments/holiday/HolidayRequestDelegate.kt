/*
 * Callbacks for holiday request events: selecting, creating, deleting and undoing a delete, a
 * change of year, and refreshing the list or the stats.
 */
package uk.valledor.nomify.fragments.holiday

import uk.valledor.nomify.models.holiday.HolidayRequest

interface HolidayRequestDelegate {

    fun didSelect(request: HolidayRequest)
    fun refresh()

    fun didCreate(request: HolidayRequest)
    fun didChange(isCurrentYear: Boolean)
    fun didDelete(request: HolidayRequest)

    fun refreshStats()
    fun undoDelete(request: HolidayRequest)
}
