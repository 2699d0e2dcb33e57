/*
 * Returns the reward inventory for one vendor, or all of it when no vendor is given, and reuses
 * each vendor's filtered list.
 */
package uk.valledor.nomify.processors

import uk.valledor.nomify.models.rewards.RewardInventory
import uk.valledor.nomify.models.rewards.Vendor

class AdminRewardsProcessor(val all: List<RewardInventory>) {
    private val cache: MutableMap<Vendor, List<RewardInventory>> = mutableMapOf()

    fun get(filter: Vendor?): List<RewardInventory> {
        if (filter == null) return all

        // The cache is never cleared, so each vendor's list is filtered only once per instance.
        return cache[filter] ?: run {
            val result = all.filter { it.vendor == filter }
            cache[filter] = result
            result
        }
    }
}
