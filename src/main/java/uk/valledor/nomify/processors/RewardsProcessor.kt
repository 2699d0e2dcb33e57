package uk.valledor.nomify.processors

import uk.valledor.nomify.models.rewards.Reward

/**
 * Simple processor that splits rewards into redeemed (used) and not redeemed (unused) ones.
 * It also keeps the list of all of these rewards.
 */
class RewardsProcessor(all: List<Reward>) {
    val used = filter(all, true)
    val unused = filter(all, false)
    val all = all

    /**
     * Rewards with null isRedeemed count as unused, so used and unused together always cover all.
     */
    fun filter(rewards: List<Reward>, isRedeemed: Boolean): List<Reward> =
        rewards.filter { (it.isRedeemed ?: false) == isRedeemed }
}
