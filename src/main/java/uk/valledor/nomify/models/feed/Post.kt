/*
 * Post is a serializable feed entry that implements FeedContentItem, with JSON keys author,
 * author_is_company, is_priority and action_complete mapped onto user, isFromCompany, isPriority
 * and isActionComplete. The three @Transient upload fields hold a local bitmap and recipient lists
 * and are left out of serialization. The companion builds either a blank Post or one converted
 * from an Event.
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

@Serializable
data class Post(
    override var id : String,
    override var title: String,
    override var body: String,
    var date: PostDate,
    @SerialName("author")
    override var user: User?,
    override var category            : String? = null,
    @SerialName("author_is_company")
    override var isFromCompany       :Boolean = false,
    @SerialName("is_priority")
    var isPriority           : Boolean = false,
    override var image               : String? = null,
    var action               : Action? = null,
    @SerialName("action_complete")
    var isActionComplete : Boolean,
    override var documents : List<Document>? = null,
    override var conversation : IDWrapper? = null,
    override var stats                   : FeedStats?       = null,
    @Transient
    override var uploadingImage        : Bitmap?           = null,
    @Transient
    override var uploadingDepartments  : List<Department>? = null,
    @Transient
    override var uploadingUsers        : List<User>?       = null

   ): FeedContentItem {

    /**
     * Derived from date, so it is always the creation time, never the updated time.
     */
    override val postDate: DateTime
        get() = this.date.created

    /**
     * Values are encoded and decoded through PostActionSerializer rather than the default enum
     * serializer.
     */
    @Serializable(with = PostActionSerializer::class)
    enum class Action {
        READ,
        AGREE,
        DONE,
        INTERESTED,
        AVAILABLE;
    }

    companion object {
        fun makeEmpty() : Post {
            // Arguments are positional, so their order must follow the constructor; all strings
            // are empty, flags false and optional fields null.
            return Post(
                "",
                "",
                "",
                PostDate.makeEmpty(),
                null,
                null,
                false,
                false,
                null,
                null,
                false,
                null,
                null,
                null,
                null,
                null,
                null
            )
        }

        fun makeFromEvent(event: Event) : Post {

            // Builds a fresh PostDate from the event's created and updated times; isPriority and
            // isActionComplete are false and action is null, while the transient upload fields
            // carry over.
            return Post(
                event.id,
                event.title,
                event.body,
                PostDate(event.date.created, event.date.updated),
                event.user,
                event.category,
                event.isFromCompany,
                false,
                event.image,
                null,
                false,
                event.documents,
                event.conversation,
                event.stats,
                event.uploadingImage,
                event.uploadingDepartments,
                event.uploadingUsers
            )

        }

    }
}
