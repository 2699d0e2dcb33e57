/*
 * Models one holiday request for kotlinx serialization, mapping the three status flags to
 * snake_case keys and treating requests as equal whenever their ids match, whatever their other
 * fields hold.
 */
package uk.valledor.nomify.models.holiday

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import uk.valledor.nomify.models.core.User

/**
 * Under the default configuration, comment and response must appear in the input, even as null,
 * because they have no defaults.
 */
@Serializable
data class HolidayRequest(
    val id: String,
    var comment: String?,
    var response: HolidayResponse?,
    var days: MutableList<HolidayDate>,
    var type: HolidayType,
    var date: HolidayMetaDate? = null,
    var user: User? = null,
    var stats: MutableList<HolidayStats>? = null,
    @SerialName("is_cancelled") var isCancelled: Boolean = false,
    @SerialName("is_complete") var isComplete: Boolean = false,
    @SerialName("is_inprogress") var isInProgress: Boolean = false,
) {
    // Requests are identified by their id alone.
    override fun equals(other: Any?): Boolean = (other as? HolidayRequest)?.id == id

    /**
     * Hashing only the id matches equals, so changing other fields never moves a request within a
     * set or map.
     */
    override fun hashCode(): Int = id.hashCode()
}
