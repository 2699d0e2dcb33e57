/*
 * Writes a Date as one long of epoch milliseconds and reads it back. This lets AccessToken store
 * its computed expiry time and restore it exactly.
 */
package uk.valledor.corenetwork

import java.util.Date
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object DateSerializer : KSerializer<Date>{
    override val descriptor = buildClassSerialDescriptor("DateTime")

    override fun deserialize(decoder: Decoder): Date {
        // The long is taken as epoch milliseconds, matching what serialize writes.
        return Date(decoder.decodeLong())
    }

    override fun serialize(encoder: Encoder, obj: Date) {
        encoder.encodeLong(obj.time)
    }
}
