/*
 * Renders feed items grouped into sections, with an optional titled header above each, using the
 * section and item Path that SectionedAdapter supplies. The view type is chosen from each item's
 * class and then used to inflate the matching holder; binding checks the item and holder pair
 * again before calling it. items and sectionNames are matched by section index. The activity and
 * Delegate are passed to the content holder, and Delegate to the feedback holder. Delegate answers
 * whether a content item may be tapped, expanded or given a more menu, and takes tap, action and
 * document-open calls.
 */
package uk.valledor.nomify.adapters

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.io.File

import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.extensions.inflate
import uk.valledor.nomify.holders.HomeFeedbackViewHolder
import uk.valledor.nomify.holders.HomeNoticeViewHolder
import uk.valledor.nomify.holders.HomeShoutoutViewHolder
import uk.valledor.nomify.holders.HomeViewHolder
import uk.valledor.nomify.models.feed.FeedContentItem
import uk.valledor.nomify.models.feed.FeedItem
import uk.valledor.nomify.models.feed.FeedQuestionnaire
import uk.valledor.nomify.models.feed.Notice
import uk.valledor.nomify.models.feed.Post
import uk.valledor.nomify.models.feed.Shoutout
import uk.valledor.nomify.utilities.SectionedAdapter

class FeedAdapter(
    val items: List<List<FeedItem>>,
    val sectionNames: List<String>,
    val activity: Activity,
    val delegate: Delegate
) : SectionedAdapter<FeedAdapter.BaseHolder, FeedAdapter.HeaderViewHolder>() {

    /**
     * These view-type codes link getItemViewType to onCreateItemViewHolder, so each must stay
     * distinct and be handled in both.
     */
    companion object {
        const val ITEM_CONTENT = 1
        const val ITEM_NOTICE = 2
        const val ITEM_SHOUTOUT = 3
        const val ITEM_FEEDBACK = 4
    }

    abstract class BaseHolder(val view: View) : RecyclerView.ViewHolder(view)
    class HeaderViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val textView = view.findViewById<TextView>(R.id.textView)
    }

    interface Delegate {
        fun isItemTapEnabled(item: FeedContentItem): Boolean
        fun isMoreMenuEnabled(item: FeedContentItem): Boolean
        fun isExpandingBodyEnabled(item: FeedContentItem): Boolean
        fun itemTapped(item: FeedItem)
        fun moreTapped(item: FeedContentItem, view: View)
        fun actionTapped(post: Post)
        fun openDocument(file: File)
        fun isDetailScreen(): Boolean
    }

    override fun getSectionCount(): Int = items.size

    override fun getItemCount(section: Int): Int = items[section].size

    /**
     * The checks run in order and the first match wins, so an object that is both FeedContentItem
     * and another listed type counts as content. Any other FeedItem subtype throws.
     */
    override fun getItemViewType(path: SectionedAdapter.Path): Int {
        val item = items[path.section][path.item]
        return when (item) {
            is FeedContentItem -> ITEM_CONTENT
            is Notice -> ITEM_NOTICE
            is Shoutout -> ITEM_SHOUTOUT
            is FeedQuestionnaire -> ITEM_FEEDBACK
            else -> throw Exception("Unexpected item type")
        }
    }

    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): BaseHolder {
        return when (viewType) {
            ITEM_CONTENT -> HomeViewHolder(parent.inflate(R.layout.item_home, false))
            ITEM_NOTICE -> HomeNoticeViewHolder(parent.inflate(R.layout.item_home_notice, false))
            ITEM_SHOUTOUT -> HomeShoutoutViewHolder(parent.inflate(R.layout.item_home_shoutout, false))
            ITEM_FEEDBACK -> HomeFeedbackViewHolder(parent.inflate(R.layout.item_home_feedback, false))
            else -> throw Exception("Unexpected item type")
        }
    }

    override fun onBindViewHolder(holder: BaseHolder, path: SectionedAdapter.Path) {
        val item = items[path.section][path.item]
        // Each branch needs both the item and the holder to match. If no branch matches, the
        // holder is left unbound.
        if (item is FeedContentItem && holder is HomeViewHolder) holder.bindItem(item, activity, delegate)
        else if (item is Notice && holder is HomeNoticeViewHolder) holder.bind(item)
        else if (item is Shoutout && holder is HomeShoutoutViewHolder) holder.bind(item)
        else if (item is FeedQuestionnaire && holder is HomeFeedbackViewHolder) holder.bind(item, delegate)
    }

    /**
     * The result is the same for every section. Headers show when there is more than one section,
     * or when the first name is non-null and non-empty. With two sections, both get headers even
     * if a name is blank.
     */
    override fun hasHeader(section: Int): Boolean {
        return (items.size > 1 || sectionNames.firstOrNull().isNullOrEmpty().not())
    }

    override fun onCreateSectionViewHolder(parent: ViewGroup) = HeaderViewHolder(parent.inflate(R.layout.item_home_section, false))

    /**
     * sectionNames[section] throws when sectionNames has fewer entries than there are sections
     * shown with headers.
     */
    override fun onBindSectionViewHolder(holder: HeaderViewHolder, section: Int) {
        holder.textView.text = sectionNames[section]
        // A title that is blank after trimming gets the backgroundMedium colour instead of
        // backgroundLight.
        holder.view.setBackgroundColor(
            holder.view.context.getThemeColor(
                if (holder.textView.text.trim().isEmpty()) R.attr.backgroundMedium else R.attr.backgroundLight
            )
        )
    }
}
