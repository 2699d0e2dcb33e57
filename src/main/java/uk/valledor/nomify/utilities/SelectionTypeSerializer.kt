/*
 * Maps each SelectionState to a lowercase string tag and back, so the state is written through
 * kotlinx.serialization as a single plain string rather than as an object.
 */
package uk.valledor.nomify.utilities

import com.sybemex.cosmocalendar.selection.SelectionState
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes a [SelectionState] as a string; unknown values decode to [SelectionState.NONE].
 */
object SelectionTypeSerializer : KSerializer<SelectionState> {

    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("SelectionState")

    override fun serialize(encoder: Encoder, obj: SelectionState) {
        // This when has no else branch, so it compiles only while these four cases cover every
        // SelectionState value.
        val string = when (obj) {
            SelectionState.FULL -> "full"
            SelectionState.MORNING -> "morning"
            SelectionState.AFTERNOON -> "afternoon"
            SelectionState.NONE -> "none"
        }
        encoder.encodeString(string)
    }

    override fun deserialize(decoder: Decoder): SelectionState {
        // "none" has no branch of its own and reaches NONE through else, as does any other text,
        // including differently cased tags such as "Full".
        return when (decoder.decodeString()) {
            "full" -> SelectionState.FULL
            "morning" -> SelectionState.MORNING
            "afternoon" -> SelectionState.AFTERNOON
            else -> SelectionState.NONE
        }
    }
}
