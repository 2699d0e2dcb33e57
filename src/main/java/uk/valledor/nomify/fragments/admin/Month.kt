package uk.valledor.nomify.fragments.admin

/**
 * Pairs a month name with its number.
 */
internal data class Month(val name: String, val month: Int)
