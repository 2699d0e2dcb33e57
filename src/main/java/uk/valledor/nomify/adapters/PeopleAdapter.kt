/*
 * Shows users grouped into sections, one section per inner list of items, through
 * SectionedAdapter. When the prereg config flag and preregEnabled are both on, one extra "create"
 * cell is added at the end of the last section. getSectionCount and getItemCount set the list's
 * shape. getItemViewType marks that trailing position as CREATE, and onCreateItemViewHolder and
 * onBindViewHolder choose the layout and click wiring from that type.
 */
package uk.valledor.nomify.adapters

import android.view.ViewGroup
import kotlin.math.max
import uk.valledor.nomify.R
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.extensions.inflate
import uk.valledor.nomify.holders.PeopleBaseViewHolder
import uk.valledor.nomify.holders.PeopleCreateViewHolder
import uk.valledor.nomify.holders.PeopleHeaderViewHolder
import uk.valledor.nomify.holders.PeopleViewHolder
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.network.SessionData
import uk.valledor.nomify.utilities.ContactHelper
import uk.valledor.nomify.utilities.SectionedAdapter

class PeopleAdapter (
    val items: List<List<User>>,
    val sectionNames: List<String>,
    val selectedUsers: Set<User>,
    val contactButtonsEnabled: Boolean,
    val userClickListener: (User) -> Unit,
    val createClickListener: () -> Unit,
    val phoneListener: ((User) -> Unit)? = null,
    val preregEnabled: Boolean
) : SectionedAdapter<PeopleBaseViewHolder, PeopleHeaderViewHolder>() {

    var useHeaders = true

    val preregCellCount
        get() = if (Config.standard.people.prereg && preregEnabled) 1 else 0

    /**
     * max keeps at least one section even when items is empty, so the create cell still has a
     * section to sit in.
     */
    override fun getSectionCount(): Int
        = max(items.size, 1)

    override fun getItemCount(section: Int): Int {
       // Example: item sizes [3,2] with prereg on give counts 3 and 2+1=3. getOrNull yields 0 for
       // the padded section when items is empty.
       return (items.getOrNull(section)?.size ?: 0) + (if(section == getSectionCount() - 1) preregCellCount else 0)
    }

    override fun onBindViewHolder(holder: PeopleBaseViewHolder, path: SectionedAdapter.Path) {
        if(holder is PeopleViewHolder){
            val user = items[path.section][path.item]
            holder.bind(user,contactButtonsEnabled)
            holder.setSelected(isSelected(user))

            holder.view.setOnClickListener {
                userClickListener(user)
                // Selection is re-read after the listener runs, so the highlight matches the
                // selected set's state after the click.
                holder.setSelected(isSelected(user))

            }

            holder.buttonPhone.setOnClickListener {
                phoneListener?.invoke(user)
            }

            holder.buttonEmail.setOnClickListener {
                ContactHelper.presentEmailDialog(it.context, user)
            }
        }
        else if(holder is PeopleCreateViewHolder){
            holder.view.setOnClickListener {
                createClickListener()
            }
            // A null session user counts as non-admin and gets "Invite".
            val addType = if(SessionData.user?.isAdmin == true)"Add" else "Invite"
            holder.textView.text = "Can't find who you're looking for? $addType a new colleague."
        }
    }

    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): PeopleBaseViewHolder {
        if(viewType == CREATE)
            return PeopleCreateViewHolder(parent.inflate(R.layout.item_user_add,false))

        return PeopleViewHolder(parent.inflate(R.layout.item_user, false))
    }

    override fun getItemViewType(path: SectionedAdapter.Path): Int {
        var type = USER
        // With sizes [3,2], only path (1,2) becomes CREATE. The preregCellCount check stops the
        // last real user from being typed CREATE.
        if(path.section == getSectionCount() - 1 && path.item == getItemCount(path.section) - 1 && preregCellCount == 1) {
            type = CREATE
        }
        return type
    }

    override fun hasHeader(section:Int): Boolean {
        // The section index is ignored, so either every section has a header or none does.
        // sectionNames then needs an entry for each section index bound.
        return useHeaders && sectionNames.isNotEmpty()
    }

    override fun onCreateSectionViewHolder(parent: ViewGroup): PeopleHeaderViewHolder {
        return PeopleHeaderViewHolder(parent.inflate(R.layout.item_user_section, false))
    }

    override fun onBindSectionViewHolder(holder: PeopleHeaderViewHolder, section: Int) {
        holder.textView.text = sectionNames[section]
    }

    private fun isSelected(user: User):Boolean{
        // Matching is by id, so a different instance with the same id counts as selected.
        return selectedUsers.any { it.id == user.id}
    }

    companion object {
        private const val USER = 0
        private const val CREATE = 1
    }
}
