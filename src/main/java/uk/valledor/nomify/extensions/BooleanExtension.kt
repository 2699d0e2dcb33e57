/*
 * Converts a Boolean to an Int: true becomes 1 and false becomes 0.
 */
package uk.valledor.nomify.extensions

fun Boolean.toInt(): Int {
    return if (this) 1 else 0
}
