/*
 * Converts each feedback question type to a fixed string when encoding and back when decoding, so
 * the wire format does not depend on the enum constant names.
 */
package uk.valledor.nomify.models.misc

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object FeedbackQuestionSerializer : KSerializer<FeedbackQuestion.QuestionType> {
    /**
     * The descriptor names a class, FeedbackQuestionType, although the value is written as one
     * plain string.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("FeedbackQuestionType")

    override fun serialize(encoder: Encoder, obj: FeedbackQuestion.QuestionType) {
        val stringValue = when (obj) {
            FeedbackQuestion.QuestionType.MULTI -> "multiChoice"
            FeedbackQuestion.QuestionType.TEXT -> "text"
            FeedbackQuestion.QuestionType.RATING -> "rating"
            FeedbackQuestion.QuestionType.YESNO -> "yesNo"
        }
        encoder.encodeString(stringValue)
    }

    override fun deserialize(decoder: Decoder): FeedbackQuestion.QuestionType {
        // Unknown strings, such as "scale", decode as RATING instead of throwing, so an
        // unrecognised type is silently turned into a rating question.
        return when (decoder.decodeString()) {
            "multiChoice" -> FeedbackQuestion.QuestionType.MULTI
            "text" -> FeedbackQuestion.QuestionType.TEXT
            "rating" -> FeedbackQuestion.QuestionType.RATING
            "yesNo" -> FeedbackQuestion.QuestionType.YESNO
            else -> FeedbackQuestion.QuestionType.RATING
        }
    }
}
