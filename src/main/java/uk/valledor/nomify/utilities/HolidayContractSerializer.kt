/*
 * Writes a holiday contract period as a lowercase string and reads it back by matching fixed
 * names.
 */
package uk.valledor.nomify.utilities

import java.util.Locale

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

import uk.valledor.nomify.models.holiday.HolidayContractPeriod

object HolidayContractSerializer : KSerializer<HolidayContractPeriod> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("HolidayContractPeriod")

    override fun serialize(encoder: Encoder, obj: HolidayContractPeriod) {
        // Lowercases the value's toString with the default locale, so a period whose toString is
        // ANNUALLY is written as annually.
        encoder.encodeString(obj.toString().lowercase(Locale.getDefault()))
    }

    override fun deserialize(decoder: Decoder): HolidayContractPeriod {
        // Matching is exact and case-sensitive, so any other string decodes as WEEKLY.
        return when (decoder.decodeString()) {
            "annually" -> HolidayContractPeriod.ANNUALLY
            "monthly" -> HolidayContractPeriod.MONTHLY
            else -> HolidayContractPeriod.WEEKLY
        }
    }
}
