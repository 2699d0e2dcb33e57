/*
 * Maps the token error codes sent as strings to two enum values and back, through a serializer
 * held in the companion object.
 */
package uk.valledor.corenetwork

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

enum class ErrorType{
    INVALID,
    EXPIRED,
    ;

    companion object ErrorSerializer : KSerializer<ErrorType> {
        override val descriptor = buildClassSerialDescriptor("ErrorType")
        /**
         * Any string other than the two known codes throws IllegalArgumentException, so an unknown
         * error fails decoding instead of falling back to a default.
         */
        override fun deserialize(decoder: Decoder) = when (val value = decoder.decodeString()){
            "invalid_token" -> INVALID
            "expired_token" -> EXPIRED
            else -> throw IllegalArgumentException("Cannot decode ErrorType from '$value'")
        }
        /**
         * Writes exactly the strings that deserialize accepts, so values round-trip.
         */
        override fun serialize(encoder: Encoder, obj: ErrorType) = encoder.encodeString(
            when (obj){
                INVALID -> "invalid_token"
                EXPIRED -> "expired_token"
            }
        )
    }
}
