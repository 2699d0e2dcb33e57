/*
 * Models a feed event that can be decoded from and encoded to JSON and used wherever a
 * FeedContentItem is expected. Its fields map to server keys such as name, description and host.
 * Two factories build events from scratch: a blank one, or one copied from a Post.
 */
package uk.valledor.nomify.models.feed

import android.graphics.Bitmap
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.joda.time.DateTime
import uk.valledor.nomify.models.core.Department
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.models.misc.IDWrapper

/**
 * The upload-only fields are marked Transient, so they are never serialized and must keep their
 * default values.
 */
@Serializable
data class Event(
        override var id: String,
        @SerialName("name")
        override var title: String,
        @SerialName("description")
        override var body: String,
        var date: EventDate,
        @SerialName("host")
        override var user: User?,
        @SerialName("is_going")
        var isGoing: Boolean,
        @SerialName("no_going")
        var numGoing: Int,
        var location: EventLocation,
        override var category: String? = null,
        override var image: String? = null,
        @SerialName("host_is_company")
        override var isFromCompany: Boolean = false,
        override var documents: List<Document>? = null,
        override var conversation: IDWrapper? = null,
        override var stats: FeedStats? = null,
        //for upload
        @Transient
        override var uploadingImage: Bitmap? = null,
        @Transient
        override var uploadingDepartments: List<Department>? = null,
        @Transient
        override var uploadingUsers: List<User>? = null
) : FeedContentItem {

    /**
     * The post date is not stored separately; it reads date.created, so replacing date also
     * changes postDate.
     */
    override val postDate: DateTime
        get() = date.created

    companion object {
        /**
         * Gives a blank event with no host, not going, zero attendees and no location, while the
         * optional fields keep their defaults.
         */
        fun makeEmpty(): Event {
            return Event("", "", "", EventDate.makeEmpty(), null, false, 0, EventLocation.NONE)
        }

        /**
         * Copies every field that Post shares with Event, including the upload fields. The post
         * date becomes the created time and the two other EventDate times are set to now.
         * Attendance is reset to false and zero, and location is NONE.
         */
        fun makeFromPost(post: Post): Event {
            return Event(post.id, post.title, post.body, EventDate(post.postDate, DateTime(), DateTime()), post.user,
                    false, 0, EventLocation.NONE, post.category, post.image, post.isFromCompany, post.documents, post.conversation,
                    post.stats, post.uploadingImage, post.uploadingDepartments, post.uploadingUsers)
        }
    }
}
