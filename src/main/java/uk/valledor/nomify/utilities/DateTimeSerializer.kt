/*
 * Lets kotlinx.serialization read and write Joda DateTime values as ISO-8601 strings.
 */
package uk.valledor.nomify.utilities

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat

object DateTimeSerializer : KSerializer<DateTime> {
    /**
     * The parser also accepts date-only or offset-free text, while the printer always writes
     * milliseconds and an offset, so the output can differ from the text that was read.
     */
    private val parser = ISODateTimeFormat.dateTimeParser()
    private val printer = ISODateTimeFormat.dateTime()

    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("DateTime")

    override fun deserialize(decoder: Decoder): DateTime = parser.parseDateTime(decoder.decodeString())

    override fun serialize(encoder: Encoder, obj: DateTime) = encoder.encodeString(printer.print(obj))
}
