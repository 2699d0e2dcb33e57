package uk.valledor.nomify.fragments.admin

/**
 * Pairs a month name with its number. It is visible only in this file.
 */
private data class Month(val name: String, val month: Int)
