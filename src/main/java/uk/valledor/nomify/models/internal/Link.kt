/*
 * A serializable more-menu entry whose title is read from the serial name "name"; its icon is
 * chosen from that title.
 */
package uk.valledor.nomify.models.internal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import uk.valledor.nomify.R

@Serializable
class Link(
    @SerialName("name")
    override val title: String,
    val link: String,
) : MoreItem {
    override val icon: Int
        get() {
            // The first match wins; "Privacy" must match exactly, while the other checks match
            // substrings.
            return when {
                title == "Privacy" -> R.drawable.ic_privacy
                title.contains("Nomify Terms") -> R.drawable.ic_terms
                title.contains("Help") -> R.drawable.ic_help
                else -> R.drawable.ic_links
            }
        }
}
