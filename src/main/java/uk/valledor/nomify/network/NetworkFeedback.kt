/*
 * Fetches a feedback form by id and posts answers to it, both through request on this endpoint's
 * path. Posting turns each answer into a question id and a string value, encodes the list as a
 * JSON body and passes a Boolean result to the caller's handler.
 */
package uk.valledor.nomify.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import uk.valledor.corenetwork.HTTP
import uk.valledor.corenetwork.NetworkCore
import uk.valledor.nomify.models.internal.NetworkResult
import uk.valledor.nomify.models.misc.Feedback
import uk.valledor.nomify.models.misc.FeedbackAnswer

internal class NetworkFeedback(
    core: NetworkCore,
    path: String
) : NetworkEndpoint(
    core, path
) {

    /**
     * Decodes the response for the given id as a Feedback and hands the result to the handler.
     */
    fun get(id: String, resultHandler: (NetworkResult<Feedback>) -> Unit) {
        request(Feedback.serializer(), id, resultHandler = resultHandler)
    }

    fun post(
        feedbackId: String,
        answers: List<FeedbackAnswer>,
        resultHandler: (NetworkResult<Boolean>) -> Unit
    ) {
        // These local serializable types fix the JSON shape, with each answer's id sent under the
        // key question_id.
        @Serializable
        data class Answer(
            @SerialName("question_id")
            val id: String,
            val value: String
        )

        @Serializable
        data class Body(
            val answers: List<Answer>
        )

        // Answers without text fall back to their numeric value, or "0" if neither is set
        val postBody = Body(
            answers = answers.map {
                Answer(
                    id = it.questionId,
                    value = it.text ?: it.value?.toString() ?: "0"
                )
            }
        )
        // The answers go to the feedbackId/answers sub-path as a POST, so an id of "42" targets
        // "42/answers".
        request(Boolean.serializer(),
            "$feedbackId/answers",
            jsonBody = Json.encodeToString(Body.serializer(), postBody),
            method = HTTP.Method.POST,
            resultHandler = resultHandler
        )
    }

}
