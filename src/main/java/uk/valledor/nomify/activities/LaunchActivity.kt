/*
 * Splash-screen entry point that picks the first real screen and finishes itself. It opens login
 * when the user is logged out, the session isn't loaded or "login" is requested. It opens the
 * welcome flow when that is unfinished or "welcome" is requested, and otherwise the main screen
 * with any deep link forwarded.
 */
package uk.valledor.nomify.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.network.SessionData

@SuppressLint("CustomSplashScreen")
class LaunchActivity : AppCompatActivity() {
    companion object {
        const val pathLogin = "login"
        const val pathWelcome = "welcome"
        const val pathMain = "main"
    }

    @SuppressLint("CustomSplashScreen")
    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen must run before super.onCreate, and the always-true condition keeps
        // the splash up until this activity finishes.
        val splashScreen = installSplashScreen()

        super.onCreate(savedInstanceState)

        splashScreen.setKeepOnScreenCondition { true }

        Log.i("@LaunchActivity", "Intent: ${intent?.extras?.keySet()?.map { "$it: ${intent?.extras?.get(it)}" }}")

        val internalUrl = intent.getStringExtra("internal-url")
        val notificationId = intent.getStringExtra("id")

        // Logged-in users go to the welcome flow until it is complete, then to the main screen
        val intent =
            if (Network.core.tokenManager.isLoggedIn() && SessionData.isLoaded() && internalUrl != pathLogin) {
                val user = SessionData.user
                if (user != null && user.isWelcomeComplete && internalUrl != pathWelcome) {
                    Intent(this, MainActivity::class.java)
                        .apply {
                            // The extras are forwarded under new keys, and "main" or no path adds
                            // nothing; for example "internal-url"="orders" yields internal_url
                            // "orders" plus the notification id.
                            if (internalUrl != null && internalUrl != pathMain) {
                                putExtra("internal_url", internalUrl)
                                putExtra("notification_id", notificationId)
                            }
                        }
                } else {
                    Intent(this, WelcomeActivity::class.java)
                }
            } else {
                Intent(this, LoginActivity::class.java)
            }

        startActivity(intent)
        finish()
    }
}
