/*
 * Keeps an in-memory list of items matched by id, where a null list means nothing has been loaded.
 * Add, update and delete do nothing until set is called, and the result overloads ignore results
 * that hold no value.
 */
package uk.valledor.nomify.network

import uk.valledor.nomify.models.internal.NetworkResult

class NetworkCache<T: UniqueId> {
    var items: MutableList<T>? = null

    @Suppress("unused")
    fun isEmpty() = items == null

    fun set(items: List<T>) {
        this.items = items.toMutableList()
    }

    fun set(result: NetworkResult<List<T>>) {
        result.result?.let { set(it) }
    }

    fun add(item: T) {
        items?.add(item)
    }

    fun add(result: NetworkResult<T>) {
        result.result?.let { add(it) }
    }

    fun update(item: T) {
        // The -1 that indexOfFirst returns for no match becomes null, so update appends instead;
        // an absent id is added at the end.
        val index = items?.indexOfFirst { it.id == item.id }?.let {
            if (it == -1) {
                null
            } else {
                it
            }
        }

        if (index != null) {
            items?.set(index, item)
        } else {
            items?.add(item)
        }
    }

    fun update(result: NetworkResult<T>) {
        result.result?.let { update(it) }
    }

    fun delete(item: T) {
        delete(item.id)
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun delete(id: String) {
        items?.removeAll { it.id == id }
    }

    fun clear() {
        items = null
    }

    /**
     * A cache that is unset or cleared gives a result whose value is null, with no error.
     */
    fun toResult() = NetworkResult<List<T>>(items, null)
}
