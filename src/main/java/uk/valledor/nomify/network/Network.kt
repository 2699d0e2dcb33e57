/*
 * A single object builds one NetworkCore around a delegate and gives each endpoint object that
 * core plus its own path segment. clearCaches resets the caches that endpoints keep.
 */
package uk.valledor.nomify.network

import uk.valledor.corenetwork.NetworkCore

object Network {
    /**
     * Object properties initialise top to bottom, so the delegate must be declared before the core
     * that takes it.
     */
    val delegate = NomNetworkDelegate()
    val core = NetworkCore(delegate)

    // API endpoints
    val feed = NetworkFeed(core, "feed")
    val notifications = NetworkNotifications(core, "notifications")
    val profile = NetworkProfile(core, "profile")
    val nominations = NetworkNominations(core, "nominations")
    val company = NetworkCompany(core, "company")
    val config = NetworkConfig(core, "config")
    val stars = NetworkStars(core, "star")
    val support = NetworkSupport(core, "support")
    val events = NetworkEvents(core, "events")
    val posts = NetworkPosts(core, "posts")
    val holiday = NetworkHoliday(core, "holiday")
    internal val feedback = NetworkFeedback(core, "feedback")
    val documents = NetworkDocuments(core, "documents")
    val rewards = NetworkRewards(core, "rewards")
    val account = NetworkAccount(core, "account")
    val locations = NetworkLocations(core, "locations")
    val conversations = NetworkConversations(core, "conversations")

    /**
     * Every endpoint cache is cleared, so nothing of one account survives into the next.
     */
    fun clearCaches() {
        holiday.linkCache.clear()
        holiday.typeCache.clear()
        locations.cache.clear()
        profile.statusCache.clear()
        nominations.nominationCache.clear()
        nominations.awardCache.clear()
        events.linkCache.clear()
        profile.cache.clear()
        profile.avatarCache.clear()
        documents.cache.clear()
    }
}
