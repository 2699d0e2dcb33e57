/*
 * Feed entry contract that adds only a title and an icon string to FeedItem.
 */
package uk.valledor.nomify.models.feed

interface FeedGeneratedItem : FeedItem {
    var title: String
    var icon: String
}
