/*
 * Checks the token manager against the stub backend, covering sign-in with a right or a wrong
 * password and the refresh of a user token that has expired. AppTest signs out and clears caches
 * before each test, and setUp also restores the stub's seed data. The stored token is read and
 * rewritten directly in the API_ACCESS_TOKEN shared preferences, which is how expiry is forced.
 * Every callback-based call is brought to an end by waitFor, which pumps the main looper until the
 * callback has run.
 */
package uk.valledor.corenetwork

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.valledor.nomify.App
import uk.valledor.nomify.AppTest
import uk.valledor.nomify.StubBackend
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.models.internal.NetworkResult
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.waitFor

@RunWith(RobolectricTestRunner::class)
class TokenManagerTest : AppTest() {
    /**
     * This is the same instance that AppTest.signedOut clears before each test, so each test
     * starts with no token.
     */
    private val tokens = Network.core.tokenManager
    /**
     * A getter, so each use reads the preferences of the current test's application context rather
     * than one captured earlier.
     */
    private val prefs get() = App.applicationContext.getSharedPreferences("API_ACCESS_TOKEN", Context.MODE_PRIVATE)

    @Before
    fun setUp() = StubBackend.reset()

    /**
     * Returns what the sign-in callback reported: true when accepted and false when refused. The
     * result is never null on return, because waitFor throws when it times out.
     */
    private fun authUser(email: String, password: String): Boolean? {
        var signedIn: Boolean? = null
        tokens.authUser(email, password) { signedIn = it }
        waitFor { signedIn != null }
        return signedIn
    }

    @Test
    fun rightPasswordStoresTokenAndWrongOneStoresNothing() {
        assertEquals(false, authUser("admin@valledor.test", "wrong"))
        assertFalse(tokens.isLoggedIn())
        // A refused sign-in must write nothing under the user key, not merely leave isLoggedIn
        // false.
        assertFalse(prefs.contains("API_ACCESS_TOKEN_USER"))

        assertEquals(true, authUser("admin@valledor.test", "admin123"))
        assertTrue(tokens.isLoggedIn())
    }

    @Test
    fun expiredTokenIsRefreshedBeforeTheNextRequest() {
        authUser("employee@valledor.test", "employee123")
        val stored = prefs.getString("API_ACCESS_TOKEN_USER", null)!!
        // Sets only the expiryDate field of the stored JSON to 0, so the token reads as expired.
        // commit is synchronous, so the next request sees the change.
        prefs.edit().putString("API_ACCESS_TOKEN_USER", stored.replace(Regex("\"expiryDate\":\\d+"), "\"expiryDate\":0")).commit()

        var result: NetworkResult<User>? = null
        // The profile request is made on the expired token. It succeeding with the right email
        // shows that a refresh ran before the request was sent.
        Network.profile.get { result = it }
        waitFor { result != null }

        assertEquals("employee@valledor.test", result!!.result?.email)
        // The stored string changed, so the refreshed token was written back to preferences.
        assertNotEquals(stored, prefs.getString("API_ACCESS_TOKEN_USER", null))
        assertTrue(tokens.isLoggedIn())

        // a caller that asks again when its refresh ends gets a token from a new refresh
        var again: AccessToken? = null
        tokens.refreshToken(TokenType.USER) { tokens.refreshToken(TokenType.USER) { again = it } }
        waitFor { again != null }

        // a request made while a refresh runs, as one that a refusal starts, goes on the refreshed token
        tokens.refreshToken(TokenType.USER)
        var used: AccessToken? = null
        tokens.getToken(TokenType.USER) { used = it }
        waitFor { used != null }
        // The token handed out must differ from the one the earlier nested refresh produced. That
        // shows getToken waited for the refresh in flight instead of returning the old token.
        assertNotEquals(again!!.accessToken, used!!.accessToken)
    }
}
