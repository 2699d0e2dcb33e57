/*
 * Groups feed items into category buckets and serves that grouping either whole or narrowed to
 * events, posts, or items with documents. The constructor groups the input once, and each narrowed
 * view is built from that grouping the first time it is requested. Every result keeps names
 * parallel to items, so names[i] labels items[i].
 */
package uk.valledor.nomify.processors

import uk.valledor.nomify.models.feed.Event
import uk.valledor.nomify.models.feed.FeedContentItem
import uk.valledor.nomify.models.feed.FeedGeneratedItem
import uk.valledor.nomify.models.feed.FeedItem
import uk.valledor.nomify.models.feed.Post

class FeedPostProcessor(val original: List<FeedItem>) {
    val all: ProcessedFeedItems = group(original)

    val events: ProcessedFeedItems by lazy { filter(all, FilterType.EVENTS) }
    val posts: ProcessedFeedItems by lazy { filter(all, FilterType.POSTS) }
    val docs: ProcessedFeedItems by lazy { filter(all, FilterType.DOCS) }

    private val nullKey = "null"

    enum class FilterType {
        EVENTS, POSTS, DOCS
    }

    fun group(items: List<FeedItem>): ProcessedFeedItems {
        val unordered = mutableMapOf<String, MutableList<FeedItem>>()

        for (item in items) {
            // Uncategorised items share one bucket, which is kept out of the size ordering below
            // and appended last.
            val key = item.category ?: nullKey
            if (!unordered.containsKey(key)) {
                unordered[key] = mutableListOf()
            }

            // Inserting at index 0 puts generated items ahead of the rest and reverses their
            // arrival order: generated A then B gives [B, A, ...].
            if (item is FeedGeneratedItem) {
                unordered[key]?.add(0, item)
            } else {
                unordered[key]?.add(item)
            }
        }

        // Buckets are ordered smallest first; sortedBy is stable, so buckets of equal size keep
        // their first-seen order.
        val ordered: MutableList<List<FeedItem>> = sort(unordered.entries.filter{ it.key != nullKey }.map { it.value })

        unordered[nullKey]?.let { nullVal -> ordered.add(nullVal) }

        return ProcessedFeedItems(
            items = ordered,
            names = ordered.map { it.firstOrNull()?.category },
        )
    }

    private fun sort(items: List<List<FeedItem>>): MutableList<List<FeedItem>> {
        return items.sortedBy { it.size }.toMutableList()
    }

    private fun filter(all: ProcessedFeedItems, filter: FilterType): ProcessedFeedItems {
        // This is a copy, so the removals below leave all.names untouched.
        val names = all.names.toMutableList()
        val items: MutableList<MutableList<FeedItem>> = when (filter) {
            FilterType.EVENTS -> all.items.map { thisList -> thisList.filterIsInstance<Event>() }
            FilterType.POSTS -> all.items.map { thisList -> thisList.filterIsInstance<Post>() }
            FilterType.DOCS -> all.items.map { thisList -> thisList.filter { it is FeedContentItem && !it.documents.isNullOrEmpty() } }
        }.map {it.toMutableList()}.toMutableList()

        // remove empty elements
        for (i in names.size - 1 downTo 0) {
            // Walking indices downward means removeAt never shifts an index that has not been
            // visited yet, which keeps names and items aligned.
            if (items[i].isEmpty()) {
                names.removeAt(i)
                items.removeAt(i)
            }
        }

        return ProcessedFeedItems(
            items = items.map { it.toMutableList() }.toMutableList(),
            names = names,
        )
    }

    /**
     * A null filter returns the unfiltered grouping.
     */
    fun get(filter: FilterType?): ProcessedFeedItems {
        return when (filter) {
            null -> all
            FilterType.EVENTS -> events
            FilterType.POSTS -> posts
            FilterType.DOCS -> docs
        }
    }
}
