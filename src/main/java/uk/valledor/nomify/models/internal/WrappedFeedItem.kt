/*
 * Wraps feed content in one nullable field per kind: post, event, notice, shoutout or
 * questionnaire.
 */
package uk.valledor.nomify.models.internal

import kotlinx.serialization.Serializable
import uk.valledor.nomify.models.feed.Event
import uk.valledor.nomify.models.feed.FeedQuestionnaire
import uk.valledor.nomify.models.feed.Notice
import uk.valledor.nomify.models.feed.Post
import uk.valledor.nomify.models.feed.Shoutout

/**
 * Each field defaults to null, so kotlinx serialization can decode input that omits any of them.
 */
@Serializable
data class WrappedFeedItem(
    val post: Post? = null,
    val event: Event? = null,
    val notice: Notice? = null,
    val shoutout: Shoutout? = null,
    val questionnaire: FeedQuestionnaire? = null
)
