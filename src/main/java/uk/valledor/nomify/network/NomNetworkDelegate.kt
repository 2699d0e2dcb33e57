package uk.valledor.nomify.network

import android.app.Activity
import android.content.Context
import android.content.Intent
import uk.valledor.corenetwork.CoreNetworkDelegate
import uk.valledor.nomify.App
import uk.valledor.nomify.BuildConfig
import uk.valledor.nomify.config.Config

/**
 * The backend's address and client credentials come from BuildConfig.
 */
class NomNetworkDelegate : CoreNetworkDelegate {
    override val baseUrl: String = BuildConfig.BASE_URL
    override val pathOauth: String = BuildConfig.OAUTH_PATH
    override val clientId: String = BuildConfig.CLIENT_ID
    override val secretKey: String = BuildConfig.CLIENT_SECRET
    override val isDebugMode: Boolean = BuildConfig.DEBUG

    override val context: Context
        get() = App.applicationContext

    override fun logout() {
        logout(null)
    }

    /**
     * Drops the tokens, caches, config and session, then opens the launcher screen, which routes
     * to login. Without an activity it starts in a new task in place of the current one.
     */
    fun logout(activity: Activity?) {
        Network.core.tokenManager.clearTokens()
        Network.clearCaches()
        Config.clear()
        SessionData.clear()

        val starter = activity ?: context
        starter.packageManager.getLaunchIntentForPackage(starter.packageName)?.let { intent ->
            if (activity == null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            starter.startActivity(intent)
        }
    }
}
