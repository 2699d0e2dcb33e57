/*
 * The body of the first status, or null when the list is empty or its first entry is null.
 */
package uk.valledor.nomify.models.internal

val List<ResponseStatus?>.firstMessage: String?
    get() = firstOrNull()?.body
