/*
 * Shows one feed item in detail as a three-section list: section 0 holds the item itself, section
 * 1 the users who took its action, and section 2 the messages of a conversation that arrives later
 * through setConversation. SectionedAdapter supplies the section/item Path for each row. This
 * class decides, per section, the row count, the view type and whether a header row appears. Item
 * rows are bound by dispatching on holder class. Header rows reuse TitleViewHolder, which shows
 * either a count with a grammatically agreeing action phrase or a fixed "Comments" title.
 */
package uk.valledor.nomify.adapters

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.inflate
import uk.valledor.nomify.holders.CommentViewHolder
import uk.valledor.nomify.holders.HomeViewHolder
import uk.valledor.nomify.models.core.Conversation
import uk.valledor.nomify.models.core.Message
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.models.feed.FeedContentItem
import uk.valledor.nomify.models.feed.Post
import uk.valledor.nomify.utilities.PicassoHelper
import uk.valledor.nomify.utilities.SectionedAdapter

class FeedDetailAdapter(var item: FeedContentItem,
                        val activity: Activity,
                        val delegate: FeedAdapter.Delegate,
                        val actionUsers: List<User>,
                        val commentTapListener: (msg: Message, view: View) -> Unit) :
    SectionedAdapter<RecyclerView.ViewHolder, FeedDetailAdapter.TitleViewHolder>() {
    companion object {
        private const val TYPE_POST = 1
        private const val TYPE_TITLE = 2
        private const val TYPE_USER = 3
        private const val TYPE_COMMENT = 4
    }

    /**
     * Stays null until setConversation is called; while null, section 2 reports zero rows and no
     * header, so no comment row is ever bound against a missing conversation.
     */
    private var conversation: Conversation? = null
    fun setConversation(conversation: Conversation) {
        this.conversation = conversation
        // Only the comments section needs refreshing, because sections 0 and 1 do not depend on
        // the conversation.
        notifyDataSetChanged(2)
    }

    /**
     * viewType comes from getItemViewType, so each section maps to exactly one of these branches;
     * any other value throws.
     */
    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when(viewType) {
        TYPE_POST -> HomeViewHolder(parent.inflate(R.layout.item_home, false))
        TYPE_TITLE -> TitleViewHolder(parent.inflate(R.layout.item_post_detail_title, false))
        TYPE_USER -> UserViewHolder(parent.inflate(R.layout.item_actioned_user, false))
        TYPE_COMMENT -> CommentViewHolder(parent.inflate(R.layout.item_comment, false))
        else -> throw Exception("Unexpected view type: $viewType")
    }

    /**
     * Every section header uses the same title layout; its text is filled in by
     * onBindSectionViewHolder according to the section.
     */
    override fun onCreateSectionViewHolder(parent: ViewGroup) = TitleViewHolder(parent.inflate(R.layout.item_post_detail_title, false))

    /**
     * Section 0 always has a single row for the item. For example, 3 action users and a
     * conversation with 5 messages give 1 + 3 + 5 item rows, plus the two headers.
     */
    override fun getItemCount(section: Int): Int = when(section) {
        0 -> 1
        1 -> actionUsers.size
        2 -> conversation?.messages?.size ?: 0
        else -> throw Exception("Unexpected section: $section")
    }

    /**
     * The type depends on the section alone, so every row within a section shares one layout.
     */
    override fun getItemViewType(path: Path): Int = when(path.section) {
        0 -> TYPE_POST
        1 -> TYPE_USER
        2 -> TYPE_COMMENT
        else -> throw Exception("Unexpected path: $path")
    }

    /**
     * Section 0 never gets a header. Sections 1 and 2 get one only when they have rows, so an
     * empty user list shows neither a header nor rows.
     */
    override fun hasHeader(section: Int): Boolean = (section == 1 && actionUsers.isNotEmpty()) || (section == 2 && conversation?.messages.isNullOrEmpty().not())

    /**
     * path.item indexes into the list that belongs to the section. A CommentViewHolder only exists
     * when section 2 has rows, and that requires the conversation to be set.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, path: Path) {
        when (holder) {
            is HomeViewHolder -> holder.bindItem(item, activity, delegate)
            is UserViewHolder -> holder.bind(actionUsers[path.item])
            is TitleViewHolder -> holder.bind(item, actionUsers.size)
            is CommentViewHolder -> holder.bind(conversation!!.messages[path.item], commentTapListener)
            else -> throw IllegalArgumentException("Unexpected ViewHolder class")
        }
    }

    /**
     * hasHeader is never true for section 0, so the empty branch only satisfies the exhaustive
     * when.
     */
    override fun onBindSectionViewHolder(holder: TitleViewHolder, section: Int) = when(section) {
        1 -> holder.bind(item, actionUsers.size)
        2 -> holder.bindComments()
        else -> {}
    }

    override fun getSectionCount(): Int = 3

    /**
     * Header row shared by the users and comments sections.
     */
    class TitleViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val textViewNumber = view.findViewById<TextView>(R.id.textViewNumber)
        val textViewTitle = view.findViewById<TextView>(R.id.textViewTitle)

        /**
         * The trailing space separates the number from the title text. When the item is not a Post
         * or has no action, the title TextView is left as it was.
         */
        fun bind(item: FeedContentItem, count: Int) {
            textViewNumber.text = "$count "

            if (item is Post) {
                if (item.action != null) {    // sanity check
                    textViewTitle.text = actionText(item.action!!, count != 1)
                }
            }
        }

        fun bindComments() {
            textViewNumber.text = ""
            textViewTitle.text = "Comments"
        }

        /**
         * The when has no else, so it covers every Post.Action value. isPlural is count != 1, so a
         * count of 2 with READ shows "2 have marked as read", 1 shows "1 has marked as read", and
         * 0 also takes the plural form.
         */
        fun actionText(action: Post.Action, isPlural: Boolean) = when (action) {
            Post.Action.READ -> if (isPlural) "have marked as read" else "has marked as read"
            Post.Action.AGREE -> if (isPlural) "have agreed" else "has agreed"
            Post.Action.DONE -> if (isPlural) "have marked as done" else "has marked as done"
            Post.Action.INTERESTED -> if (isPlural) "are interested" else "is interested"
            Post.Action.AVAILABLE -> if (isPlural) "are available" else "is available"
        }
    }

    private class UserViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val textViewName = view.findViewById<TextView>(R.id.textViewName)
        val imageView = view.findViewById<RoundedImageView>(R.id.imageViewUser)

        fun bind(user: User) {
            PicassoHelper.load(user.avatar, imageView)
            textViewName.text = user.name
        }
    }
}
