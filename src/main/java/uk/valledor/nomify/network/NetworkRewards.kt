/*
 * Wraps the rewards endpoint for listing rewards, inventory and vendors, toggling a reward's
 * redeemed state, assigning a reward to a user and creating a reward. Nothing is cached. Each call
 * is a single request whose result is handed to the caller's handler.
 */
package uk.valledor.nomify.network

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import org.joda.time.LocalDate
import org.joda.time.format.ISODateTimeFormat
import uk.valledor.corenetwork.HTTP
import uk.valledor.corenetwork.NetworkCore
import uk.valledor.nomify.models.internal.NetworkResult
import uk.valledor.nomify.models.rewards.Reward
import uk.valledor.nomify.models.rewards.RewardInventory
import uk.valledor.nomify.models.rewards.Vendor

class NetworkRewards(core: NetworkCore, path: String) : NetworkEndpoint(core, path) {
    fun get(
        resultHandler: (NetworkResult<List<Reward>>) -> Unit
    ) {
        request(ListSerializer(Reward.serializer()),
            resultHandler = resultHandler)
    }

    fun getInventory(
        resultHandler: (NetworkResult<List<RewardInventory>>) -> Unit
    ) {
        request(ListSerializer(RewardInventory.serializer()),
            "inventory",
            resultHandler = resultHandler)
    }

    fun getVendors(
        resultHandler: (NetworkResult<List<Vendor>>) -> Unit
    ) {
        request(ListSerializer(Vendor.serializer()),
            "vendors",
            resultHandler = resultHandler)
    }

    fun putRedeemed(rewardId: String, isRedeemed: Boolean,
                    resultHandler: (NetworkResult<Boolean>) -> Unit) {
        // The flag picks the action segment. For example, reward "42" with isRedeemed false goes
        // to "42/unredeem".
        val path = "$rewardId/${if (isRedeemed) "redeem" else "unredeem"}"
        request(
            Boolean.serializer(),
            path,
            method = HTTP.Method.PUT,
        ) { resultHandler(it) }
    }

    fun postAssign(rewardId: String, userId: String,
                   resultHandler: (NetworkResult<Boolean>) -> Unit) {
        // Reward and user ids are both path segments, for example "42/assign/9", and no body is
        // sent.
        val path = "$rewardId/assign/$userId"
        request(
            Boolean.serializer(),
            path,
            method = HTTP.Method.POST,
        ) { resultHandler(it) }
    }

    fun post(
        vendorId: String,
        vendorName: String?,
        code: String,
        currency: String,
        amount: Int,
        expiry: LocalDate,
        resultHandler: (NetworkResult<Reward>) -> Unit
    ) {
        // Expiry is printed as an ISO date with year, month and day only, and no time part.
        val dateFormat = ISODateTimeFormat.date()
        // This is built as a mutable list so the optional vendor name can be appended afterwards.
        val postBody = mutableListOf(
            "vendor_id" to vendorId,
            "code" to code,
            "currency" to currency,
            "amount" to amount,
            "expiry" to dateFormat.print(expiry),
        )
        // vendor_name is sent only when given, so a null leaves the field out of the body
        // entirely.
        if (vendorName != null) {
            postBody.add("vendor_name" to vendorName)
        }
        request(
            Reward.serializer(),
            params = postBody,
            method = HTTP.Method.POST,
            resultHandler = resultHandler,
        )
    }

}
