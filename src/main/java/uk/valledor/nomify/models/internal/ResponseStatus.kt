/*
 * A serializable status whose body and type fields are both non-null.
 */
package uk.valledor.nomify.models.internal

import kotlinx.serialization.Serializable

@Serializable
data class ResponseStatus(val body: String, val type: String)
