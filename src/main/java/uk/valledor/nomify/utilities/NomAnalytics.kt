package uk.valledor.nomify.utilities

/**
 * Private to this file. true becomes 1, false becomes 0.
 */
private fun Boolean.toInt() = if (this) 1 else 0
