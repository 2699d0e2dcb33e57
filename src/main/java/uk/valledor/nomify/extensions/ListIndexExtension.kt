/*
 * Turns the -1 "not found" result of indexOfFirst and indexOf into null, so callers can use ?: or
 * ?.let. For lists, Kotlin picks the more specific List overloads.
 */
package uk.valledor.nomify.extensions

fun <T> Iterable<T>.indexOfFirstOrNull(predicate: (T) -> Boolean): Int? {
    return this.indexOfFirst(predicate).let { if (it == -1) null else it }
}

fun <T> List<T>.indexOfFirstOrNull(predicate: (T) -> Boolean): Int? {
    return this.indexOfFirst(predicate).let { if (it == -1) null else it }
}

fun <T> List<T>.indexOfOrNull(element: T): Int? {
    return this.indexOf(element).let { if (it == -1) null else it }
}
