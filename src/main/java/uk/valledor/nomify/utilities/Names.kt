/*
 * Splits a trimmed full name at single spaces: the last word becomes lastname and the rest
 * firstname, so "A B C" gives "A B" and "C". A single word leaves lastname empty.
 */
package uk.valledor.nomify.utilities

class Names(name: String) {
    val name: String
    val firstname: String
    val lastname: String

    init {
        this.name = name.trim()
        val components = this.name.split(" ")
        if (components.size == 1) {
            this.firstname = components[0]
            this.lastname = ""
        } else {
            this.firstname = components.dropLast(1).joinToString(" ")
            this.lastname = components.lastOrNull() ?: ""
        }
    }
}
