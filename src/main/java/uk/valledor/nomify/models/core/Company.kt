/*
 * Serializable company record whose optional image fields read the JSON keys logo and logo_two,
 * defaulting to null when absent.
 */
package uk.valledor.nomify.models.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Company(
  val id: String,
  var name: String,
  @SerialName("logo") val image: String? = null,
  @SerialName("logo_two") val logoTwo: String? = null,
)
