/*
 * Groups reward ids that share a vendor, amount and currency into one serializable entry, with
 * quantity counting the ids it holds. makeFromReward starts an entry from a single reward's id.
 * Equality and hashing ignore the id list, so an entry matches another entry, or a Reward, by
 * those three fields alone.
 */
package uk.valledor.nomify.models.rewards

import kotlinx.serialization.Serializable

@Serializable
data class RewardInventory(
    var vendor: Vendor? = null,
    var amount: Int,
    var currency: String? = null,
    var rewards: MutableList<String>
) {
    val quantity: Int
        get() = rewards.count()

    companion object {
        fun makeFromReward(reward: Reward): RewardInventory {
            return RewardInventory(
                vendor = reward.vendor,
                amount = reward.amount,
                currency = reward.currency,
                rewards = mutableListOf(reward.id)
            )
        }
    }

    // An inventory equals another inventory, or a Reward, that has the same vendor, amount and
    // currency.
    override fun equals(other: Any?): Boolean {
        if (other is RewardInventory) return other.vendor == vendor && other.amount == amount && other.currency == currency
        val otherReward = other as? Reward ?: return false
        return (
                (otherReward.vendor == vendor && otherReward.amount == amount && otherReward.currency == currency)
        )
    }

    /**
     * Hashes the same three fields that equals compares, so entries that are equal get equal
     * hashes, and adding ids to rewards leaves the hash unchanged.
     */
    override fun hashCode(): Int {
        var result = vendor?.hashCode() ?: 0
        result = 31 * result + amount
        result = 31 * result + (currency?.hashCode() ?: 0)
        return result
    }
}
