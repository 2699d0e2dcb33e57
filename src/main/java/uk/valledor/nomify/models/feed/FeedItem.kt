/*
 * Base contract shared by feed entries: a fixed id and a changeable, nullable category.
 */
package uk.valledor.nomify.models.feed

interface FeedItem {
    val id: String
    var category: String?
}
