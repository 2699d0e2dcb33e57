/*
 * Contract for posted feed entries that carry text, an optional image, documents, stats, a
 * conversation link and a fixed post date, plus the users, departments and bitmap that are set
 * while an upload is being prepared.
 */
package uk.valledor.nomify.models.feed

import android.graphics.Bitmap
import org.joda.time.DateTime
import uk.valledor.nomify.models.core.Department
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.models.misc.IDWrapper

interface FeedContentItem : FeedItem {
    var body: String
    var image: String?
    var title: String
    var documents: List<Document>?
    var stats: FeedStats?
    var conversation: IDWrapper?
    val postDate: DateTime

    var isFromCompany: Boolean
    val user: User?

    var uploadingUsers: List<User>?
    var uploadingDepartments: List<Department>?
    /**
     * Null when no bitmap is attached.
     */
    var uploadingImage: Bitmap?
}
