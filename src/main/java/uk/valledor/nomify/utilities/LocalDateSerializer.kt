/*
 * Lets kotlinx.serialization read and write Joda LocalDate values as strings. Reading accepts an
 * ISO date or date-time and keeps only the date. Writing always produces the ISO year-month-day
 * form.
 */
package uk.valledor.nomify.utilities

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import org.joda.time.LocalDate
import org.joda.time.format.ISODateTimeFormat

object LocalDateSerializer : KSerializer<LocalDate> {

    private val parser = ISODateTimeFormat.dateTimeParser()

    private val printer = ISODateTimeFormat.date()

    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("LocalDate")

    override fun deserialize(decoder: Decoder): LocalDate {
        return parser.parseLocalDate(decoder.decodeString())
    }

    override fun serialize(encoder: Encoder, obj: LocalDate) {
        encoder.encodeString(printer.print(obj))
    }
}
