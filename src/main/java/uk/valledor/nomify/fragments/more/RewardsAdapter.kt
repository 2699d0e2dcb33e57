/*
 * Feeds a fixed list of rewards into RewardViewHolder rows and reports each used-switch toggle
 * together with that row's reward.
 */
package uk.valledor.nomify.fragments.more

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.inflate
import uk.valledor.nomify.models.rewards.Reward

class RewardsAdapter(val items: List<Reward>, val isUsedChangeListener: (Reward, isUsed: Boolean) -> Unit) : RecyclerView.Adapter<RewardViewHolder>() {

    override fun getItemCount() = items.count()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RewardViewHolder {
        return RewardViewHolder(parent.inflate(R.layout.item_reward, false))
    }

    override fun onBindViewHolder(holder: RewardViewHolder, position: Int) {
        val reward = items[position]
        // bind sets isChecked, and a recycled switch would otherwise fire the listener left by its
        // previous row, reporting a change for the wrong reward that the user never made.
        holder.switchUsed.setOnCheckedChangeListener(null)
        holder.bind(reward)
        // The lambda captures this position's reward, so a toggle reports the reward currently
        // shown.
        holder.switchUsed.setOnCheckedChangeListener { _, isChecked -> isUsedChangeListener(reward, isChecked) }
    }
}
