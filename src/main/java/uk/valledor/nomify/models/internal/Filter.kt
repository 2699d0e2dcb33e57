package uk.valledor.nomify.models.internal

/**
 * id defaults to the initial name, so renaming keeps the same identity.
 */
data class Filter(
    var name: String,
    val id: String = name
) {
    override fun equals(other: Any?): Boolean {
        val filter = other as? Filter ?: return false
        return filter.id == id
    }

    // Equality is by id only, so the hash must be too
    override fun hashCode(): Int = id.hashCode()
}
