package uk.valledor.nomify.processors

import uk.valledor.nomify.models.feed.FeedItem

/**
 * Contains:
 *  - List of Lists of FeedItems, one per section
 *  - List of names, where each string names the corresponding list at the same position in items
 */
data class ProcessedFeedItems(val items: List<List<FeedItem>>, val names: List<String?>)
