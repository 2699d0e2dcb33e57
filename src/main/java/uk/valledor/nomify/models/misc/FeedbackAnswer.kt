/*
 * Mutable, non-serializable answer to one question, with optional text and numeric value.
 */
package uk.valledor.nomify.models.misc

data class FeedbackAnswer(var questionId: String, var text: String?, var value: Int?)
