/*
 * A serializable document record whose properties map to snake_case JSON keys, with importSummary
 * read from "import_simulation"; id fulfils UniqueId.
 */
package uk.valledor.nomify.models.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import uk.valledor.nomify.network.UniqueId

/**
 * Only file, size and importSummary have defaults, so only those keys may be missing from decoded
 * input.
 */
@Serializable
data class Document(
    override val id: String,
    @SerialName("resource_id")
    var resourceId: String,
    var name: String,
    var file: String? = null,
    var size: String? = null,
    @SerialName("is_published")
    var isPublished: Boolean,
    var ext: String,
    @SerialName("import_simulation")
    var importSummary: ImportSummary? = null
) : UniqueId
