/*
 * Serializable question definition whose is_required JSON key maps to isRequired.
 */
package uk.valledor.nomify.models.misc

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FeedbackQuestion(
    var id: String,
    var text: String,
    var type: QuestionType,
    @SerialName("is_required")
    var isRequired: Boolean
) {
    /**
     * Encoding and decoding of these values is delegated to FeedbackQuestionSerializer.
     */
    @Serializable(with = FeedbackQuestionSerializer::class)
    enum class QuestionType {
        MULTI, TEXT, RATING, YESNO
    }
}
