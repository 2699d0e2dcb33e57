/*
 * Pairs a month's display name with its greatest number of days.
 */
package uk.valledor.nomify.fragments

internal data class Month(val name: String, val days: Int)
