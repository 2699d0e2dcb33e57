/*
 * Models one serializable reward whose vendor, currency, redemption state and date may be absent,
 * with the redemption flag read from the is_redeemed key.
 */
package uk.valledor.nomify.models.rewards

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Reward(
    val id: String,
    var vendor: Vendor? = null,
    var amount: Int,
    var currency: String? = null,
    var code: String,
    @SerialName("is_redeemed") var isRedeemed: Boolean? = null,
    var date: RewardDate? = null
) {
    // Rewards are compared by id only, not by their other fields
    override fun equals(other: Any?): Boolean {
        // The as? cast yields null for null or non-Reward input, so the comparison returns false.
        val otherReward = other as? Reward ?: return false
        return id == otherReward.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
