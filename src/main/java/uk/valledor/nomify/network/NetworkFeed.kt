/*
 * Fetches the feed at the base path as a list of wrapped entries and gives callers a flat list of
 * FeedItem. Because no sub-path is passed, the request goes to "<path>.json". Any error is passed
 * through unchanged.
 */
package uk.valledor.nomify.network

import kotlinx.serialization.builtins.ListSerializer
import uk.valledor.corenetwork.NetworkCore
import uk.valledor.nomify.models.feed.FeedItem
import uk.valledor.nomify.models.internal.NetworkResult
import uk.valledor.nomify.models.internal.WrappedFeedItem

class NetworkFeed(core: NetworkCore, path: String) : NetworkEndpoint(core, path) {
    fun get(resultHandler: (NetworkResult<List<FeedItem>>) -> Unit) {
        // Because request posts its result, resultHandler also runs on the main thread.
        request<List<WrappedFeedItem>>(ListSerializer(WrappedFeedItem.serializer())) { result ->
            // Unwrap each entry to its first present item; entries with none are dropped
            resultHandler.invoke(NetworkResult<List<FeedItem>>(
                result = result.result?.mapNotNull { it.post ?: it.event ?: it.notice ?: it.shoutout ?: it.questionnaire },
                error = result.error
            ))
        }
    }
}
