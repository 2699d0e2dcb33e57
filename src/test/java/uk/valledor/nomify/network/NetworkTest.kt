/*
 * Checks the network layer against the stub backend: signing in through the token manager and then
 * loading the session through SessionData. It also checks how NetworkParser turns error replies
 * and plain failure text into a result that has no value.
 */
package uk.valledor.nomify.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.valledor.nomify.AppTest
import uk.valledor.nomify.StubBackend
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.waitFor

@RunWith(RobolectricTestRunner::class)
class NetworkTest : AppTest() {
    @Test
    fun refreshDataFillsUserAndCompanyFromTheBackend() {
        // A fresh stub and a bare sign-in leave the session unloaded until refreshData runs.
        StubBackend.reset()
        var signedIn: Boolean? = null
        Network.core.tokenManager.authUser("admin@valledor.test", "admin123") { signedIn = it }
        waitFor { signedIn != null }
        assertFalse(SessionData.isLoaded())

        var loaded: Boolean? = null
        SessionData.refreshData { loaded = it }
        waitFor { loaded != null }

        assertEquals(true, loaded)
        assertEquals("admin@valledor.test", SessionData.user?.email)
        assertEquals("Valledor Ltd", SessionData.company?.name)
        assertTrue(SessionData.isLoaded())
    }

    @Test
    fun parserTurnsAnErrorBodyIntoAResultWithAnError() {
        // An array whose entry has type error gives a null result and that entry's body as the
        // error.
        val error = NetworkParser.intelligentParse(User.serializer(), """[{"body": "Not allowed", "type": "error"}]""")
        assertNull(error.result)
        assertEquals("Not allowed", error.error)

        // Text that is not JSON is passed through unchanged as the error.
        val failure = NetworkParser.intelligentParse(User.serializer(), "NetworkCore: Token is null, not making request")
        assertNull(failure.result)
        assertEquals("NetworkCore: Token is null, not making request", failure.error)
    }
}
