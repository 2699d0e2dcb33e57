/*
 * Checks where LaunchActivity routes each kind of user. A signed-out user goes to login, the new
 * stub account goes to the welcome screen, and the employee account goes to the main screen.
 */
package uk.valledor.nomify.activities

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.valledor.nomify.AppTest

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest : AppTest() {
    private fun routedTo(): String? {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        // Null when the launch started nothing, which then fails the equality check.
        return shadowOf(launch).nextStartedActivity?.component?.className
    }

    @Test
    fun signedOutGoesToLogin() {
        assertEquals(LoginActivity::class.java.name, routedTo())
    }

    @Test
    fun signedInBeforeTheWelcomeIsDoneGoesToWelcome() {
        signIn("new@valledor.test", "new12345")
        assertEquals(WelcomeActivity::class.java.name, routedTo())
    }

    @Test
    fun signedInAfterTheWelcomeGoesToMain() {
        signIn("employee@valledor.test", "employee123")
        assertEquals(MainActivity::class.java.name, routedTo())
    }
}
