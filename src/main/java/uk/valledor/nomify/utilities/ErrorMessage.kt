package uk.valledor.nomify.utilities

/**
 * The fallback text when a request fails without a message, e.g. ("update", "post").
 */
fun errorMessage(action: String, subject: String): String {
    return "We couldn't $action the $subject, please check your connection and try again."
}
