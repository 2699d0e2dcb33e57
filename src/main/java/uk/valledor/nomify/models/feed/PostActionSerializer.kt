/*
 * Maps Post.Action values to and from lowercase strings for kotlinx.serialization, and decodes any
 * unrecognized string as DONE.
 */
package uk.valledor.nomify.models.feed

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object PostActionSerializer : KSerializer<Post.Action> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("PostAction")

    override fun serialize(encoder: Encoder, obj: Post.Action) {
        // Writes the action's toString in lowercase, so an action whose toString is AGREE is
        // written as agree.
        encoder.encodeString(obj.toString().lowercase())
    }

    override fun deserialize(decoder: Decoder): Post.Action {
        // The input is lowercased before matching, so Read and READ both decode to READ, while any
        // other string, including an empty one, becomes DONE.
        return when (decoder.decodeString().lowercase()) {
            "interested" -> Post.Action.INTERESTED
            "available" -> Post.Action.AVAILABLE
            "read" -> Post.Action.READ
            "agree" -> Post.Action.AGREE
            else -> Post.Action.DONE
        }
    }
}
