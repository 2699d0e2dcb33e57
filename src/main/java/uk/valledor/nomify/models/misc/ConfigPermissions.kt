/*
 * Serializable config with a create flag for events and another for posts, each nested as Item
 * then Permissions.
 */
package uk.valledor.nomify.models.misc

import kotlinx.serialization.Serializable

@Serializable
data class ConfigPermissions(
    val events: Item,
    val posts: Item
) {
    /**
     * Wraps plain flags, e.g. (true, false) gives events.permissions.create true and
     * posts.permissions.create false.
     */
    constructor(events: Boolean, posts: Boolean) : this(
        Item(Item.Permissions(events)),
        Item(Item.Permissions(posts)),
    )

    @Serializable
    data class Item(
        val permissions: Permissions,
    ) {
        @Serializable
        data class Permissions(
            val create: Boolean,
        )
    }
}
