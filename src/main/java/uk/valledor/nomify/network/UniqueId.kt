package uk.valledor.nomify.network

/**
 * Items kept in a NetworkCache are matched by this id.
 */
interface UniqueId {
    val id: String
}
