package uk.valledor.nomify

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * The stub backend (stubs/server.js) for tests: started once on this machine's port from the build's
 * settings, and reset to its seed data before each test that calls [reset].
 */
object StubBackend {
    private val port = System.getProperty("stub.port", "8089")
    private val base = System.getProperty("nomify.baseUrl", "http://localhost:$port/")

    fun reset() {
        if (!isUp()) start()
        call("POST", "__reset")
    }

    fun state(): String = call("GET", "__state")

    private fun start() {
        val server = File(System.getProperty("stub.server", "stubs/server.js"))
        val process = ProcessBuilder("node", server.path)
            .redirectErrorStream(true)
            .redirectOutput(File(server.parentFile.parentFile, "target/stub-backend.log"))
            .apply { environment()["PORT"] = port }
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        repeat(100) { if (isUp()) return; Thread.sleep(100) }
        error("stub backend did not start")
    }

    private fun isUp() = runCatching { call("GET", "__state"); true }.getOrDefault(false)

    private fun call(method: String, path: String): String {
        val connection = URL(base + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        return connection.inputStream.bufferedReader().use { it.readText() }
    }
}

/**
 * Runs the main looper until [done] holds (network replies arrive on other threads), or fails. With
 * [idle] false the looper is left alone, so answers that arrive meanwhile wait to be handled.
 */
fun waitFor(timeoutMs: Long = 10000, idle: Boolean = true, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        if (idle) shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * Base of the tests that run the app: its singletons outlive one test's Application, so each test
 * starts signed out with nothing cached, and Picasso's once-only singleton is let go for the next
 * test's App.onCreate. So is Material's snackbar queue: a snackbar left showing when a test ends
 * would otherwise hold back the next test's snackbars.
 */
abstract class AppTest {
    @org.junit.Before
    fun signedOut() {
        uk.valledor.nomify.network.Network.core.tokenManager.clearTokens()
        uk.valledor.nomify.network.SessionData.clear()
        uk.valledor.nomify.network.Network.clearCaches()
        uk.valledor.nomify.config.Config.clear()
    }

    @org.junit.After
    fun releaseSingletons() {
        com.squareup.picasso.Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager").apply { isAccessible = true }.set(null, null)
    }

    /** Signs in through the token endpoint and loads the session, as LoginFragment does. */
    fun signIn(email: String, password: String) {
        StubBackend.reset()
        var signedIn: Boolean? = null
        uk.valledor.nomify.network.Network.core.tokenManager.authUser(email, password) { signedIn = it }
        waitFor { signedIn != null }
        check(signedIn == true) { "sign-in refused for $email" }
        var loaded: Boolean? = null
        uk.valledor.nomify.network.SessionData.refreshData { loaded = it }
        waitFor { loaded != null }
    }
}
