/*
 * Converts HolidayStatus to and from a plain string, writing the lower-cased toString() when
 * encoding.
 */
package uk.valledor.nomify.utilities

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

import uk.valledor.nomify.models.holiday.HolidayStatus

object HolidayStatusSerializer : KSerializer<HolidayStatus> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("HolidayStatus")

    override fun serialize(encoder: Encoder, obj: HolidayStatus) {
        encoder.encodeString(obj.toString().toLowerCase())
    }

    override fun deserialize(decoder: Decoder): HolidayStatus {
        // Only "approved" and "rejected" map to their own constants, and the match is
        // case-sensitive. Any other string, including "Approved" or an unknown status, decodes as
        // PENDING.
        return when (decoder.decodeString()) {
            "approved" -> HolidayStatus.APPROVED
            "rejected" -> HolidayStatus.REJECTED
            else -> HolidayStatus.PENDING
        }
    }
}
