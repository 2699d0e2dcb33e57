/*
 * Shows a fixed list of RewardInventory items as admin rows built from item_admin_reward. It hands
 * the tapped item to the assign or load callback given by the caller.
 */
package uk.valledor.nomify.fragments.admin

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.inflate
import uk.valledor.nomify.models.rewards.RewardInventory

class AdminRewardsAdapter(
    val items: List<RewardInventory>,
    val assignClickListener: (RewardInventory) -> Unit,
    val loadClickListener: (RewardInventory) -> Unit
) : RecyclerView.Adapter<AdminRewardViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AdminRewardViewHolder {
        return AdminRewardViewHolder(parent.inflate(R.layout.item_admin_reward, false))
    }

    override fun onBindViewHolder(holder: AdminRewardViewHolder, position: Int) {
        val inventory = items[position]
        holder.bind(inventory)
        // Listeners are replaced on every bind so a recycled holder reports the item now bound to
        // it, captured here rather than looked up at click time.
        holder.buttonAssign.setOnClickListener {
            assignClickListener.invoke(inventory)
        }
        holder.buttonLoad.setOnClickListener {
            loadClickListener.invoke(inventory)
        }
    }

}
