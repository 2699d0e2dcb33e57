/*
 * Walks the first-run welcome flow in WelcomeActivity on a fixed 411 by 891 dp screen, with the
 * sign-in password passed in as an extra. Each test signs in, then moves through the welcome,
 * details, password and invite screens using the type and find helpers. Saved data is checked in
 * two places: the raw stub state, read through user, and SessionData.user. A new user changes the
 * password, while an admin skips that step and invites colleagues. The last test leaves each
 * screen with its request still open and passes if nothing throws.
 */
package uk.valledor.nomify.welcome

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uk.valledor.nomify.AppTest
import uk.valledor.nomify.R
import uk.valledor.nomify.StubBackend
import uk.valledor.nomify.activities.MainActivity
import uk.valledor.nomify.activities.WelcomeActivity
import uk.valledor.nomify.fragments.welcome.WelcomeFragment
import uk.valledor.nomify.fragments.welcome.WelcomeNameFragment
import uk.valledor.nomify.fragments.welcome.WelcomePasswordFragment
import uk.valledor.nomify.fragments.welcome.WelcomeUsersFragment
import uk.valledor.nomify.login.earlierAnswersHandled
import uk.valledor.nomify.login.find
import uk.valledor.nomify.login.shown
import uk.valledor.nomify.login.snacks
import uk.valledor.nomify.login.type
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.network.SessionData
import uk.valledor.nomify.waitFor

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class WelcomeActivityTest : AppTest() {
    /** Starts the welcome as LoginFragment does after a first sign-in, and passes its first screen. */
    private fun welcome(password: String): WelcomeActivity {
        // The intent carries the sign-in password as the welcome_password extra, and the first
        // screen is passed at once so callers start on the details screen.
        val intent = Intent(RuntimeEnvironment.getApplication(), WelcomeActivity::class.java).putExtra("welcome_password", password)
        val activity = Robolectric.buildActivity(WelcomeActivity::class.java, intent).setup().get()
        activity.shown<WelcomeFragment>().find<View>(R.id.buttonNext).performClick()
        return activity
    }

    /**
     * Matches the stub's JSON text from {"id":"<id>", up to the next {, so only the fields before
     * any nested object are captured. The !! fails the test if no such user is in the state.
     */
    private fun user(id: String) = Regex("\\{\"id\":\"$id\",[^{]*").find(StubBackend.state())!!.value

    @Test
    fun aNewUserSavesTheirDetailsThenChangesTheirPassword() {
        signIn("new@valledor.test", "new12345")
        val activity = welcome("new12345")
        val name = activity.shown<WelcomeNameFragment>()
        name.type(R.id.editTextName, "Jo Bennett")
        name.find<Spinner>(R.id.spinnerDepartment).setSelection(1)
        name.type(R.id.editTextPhone, "07700 900004")
        // The location spinner only becomes visible later, so the test waits for it before setting
        // it.
        waitFor { name.find<Spinner>(R.id.spinnerLocation).visibility == View.VISIBLE }
        name.find<Spinner>(R.id.spinnerLocation).setSelection(1)
        name.find<View>(R.id.textViewBirthday).performClick()
        waitFor { (activity.supportFragmentManager.findFragmentByTag("birthdayPicker") as? DialogFragment)?.view != null }
        val picker = activity.supportFragmentManager.findFragmentByTag("birthdayPicker") as DialogFragment
        // Positions count from zero: day index 13 is the 14th and month index 2 is March, which
        // matches the -03-14 in the dob checked below.
        picker.find<Spinner>(R.id.spinnerDay).setSelection(13)
        picker.find<Spinner>(R.id.spinnerMonth).setSelection(2)
        picker.find<View>(R.id.textViewConfirm).performClick()
        name.find<View>(R.id.buttonNext).performClick()

        val password = activity.shown<WelcomePasswordFragment>()
        val saved = user("4")
        // Each field is checked as text inside the stored user, and the whole user is the failure
        // message.
        for (field in listOf("\"departmentId\":\"11\"", "\"phone\":\"07700 900004\"", "\"locationId\":\"21\"", "\"dob\":\"2000-03-14\"")) assertTrue(saved, field in saved)
        assertEquals("11", SessionData.user?.department?.id)
        assertTrue(SessionData.user!!.isWelcomeComplete)

        password.type(R.id.editTextNew, "better-pass")
        password.type(R.id.editTextConfirm, "better-pass")
        password.find<View>(R.id.buttonSubmit).performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        val results = mutableListOf<Boolean?>()
        // A fresh sign-in with the old password is refused and with the new one accepted, so
        // results read false then true. Waiting after each call keeps the two answers in order.
        Network.core.tokenManager.authUser("new@valledor.test", "new12345") { results.add(it) }
        waitFor { results.size == 1 }
        Network.core.tokenManager.authUser("new@valledor.test", "better-pass") { results.add(it) }
        waitFor { results.size == 2 }
        assertEquals(listOf(false, true), results)
    }

    @Test
    fun anAdminSkipsThePasswordAndInvitesColleagues() {
        signIn("admin@valledor.test", "admin123")
        val activity = welcome("admin123")
        // The details are saved unchanged, and the password change is skipped with Cancel.
        activity.shown<WelcomeNameFragment>().find<View>(R.id.buttonNext).performClick()
        activity.shown<WelcomePasswordFragment>().find<View>(R.id.buttonCancel).performClick()
        // The birthday picker was not used, so the saved birthday stays.
        assertTrue(user("2"), "\"dob\":\"1985-03-14\"" in user("2"))
        assertEquals("1985-03-14", SessionData.user?.dateOfBirth.toString())

        val users = activity.shown<WelcomeUsersFragment>()
        users.type(R.id.editTextName, "Ann Lee")
        users.type(R.id.editTextEmail, "ann.lee@valledor.test")
        users.find<View>(R.id.buttonAdd).performClick()
        // An added colleague shows as one row and is stored in the stub with Ann Lee split into
        // first and last name.
        waitFor { users.find<ViewGroup>(R.id.layoutUsers).childCount == 1 }
        assertTrue(Regex("\"firstname\":\"Ann\",\"lastname\":\"Lee\",\"email\":\"ann.lee@valledor.test\"").containsMatchIn(StubBackend.state()))

        users.type(R.id.editTextName, "Sam Again")
        users.type(R.id.editTextEmail, "employee@valledor.test")
        // An email that already exists gives that snack, and no second row is added.
        users.find<View>(R.id.buttonAdd).performClick()
        waitFor { "A user with this email already exists" in activity.snacks() }
        assertEquals(1, users.find<ViewGroup>(R.id.layoutUsers).childCount)

        users.find<View>(R.id.buttonDone).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // Cancel left the admin's stored password as admin123.
        assertTrue("\"password\":\"admin123\"" in user("2"))
    }

    @Test
    fun answersThatArriveAfterLeavingAScreenDoNotCrash() {
        signIn("admin@valledor.test", "admin123")
        val intent = Intent(RuntimeEnvironment.getApplication(), WelcomeActivity::class.java).putExtra("welcome_password", "admin123")
        val activity = Robolectric.buildActivity(WelcomeActivity::class.java, intent).setup().get()
        // Each leave presses back, then calls earlierAnswersHandled, so a crash from a late answer
        // would show there.
        fun leave() { activity.onBackPressed(); earlierAnswersHandled() }
        // the details screen asks for the locations itself while the welcome's own answer is not in
        Network.locations.cache.clear()
        activity.shown<WelcomeFragment>().find<View>(R.id.buttonNext).performClick()
        // Pending transactions are run so the details screen exists before it is left.
        activity.supportFragmentManager.executePendingTransactions()
        leave()
        activity.shown<WelcomeFragment>().find<View>(R.id.buttonNext).performClick()
        activity.shown<WelcomeNameFragment>().find<View>(R.id.buttonNext).performClick()
        leave()

        // a refused password change, then one that is made, then a colleague invited
        activity.shown<WelcomeFragment>().find<View>(R.id.buttonNext).performClick()
        fun password(): WelcomePasswordFragment { activity.shown<WelcomeNameFragment>().find<View>(R.id.buttonNext).performClick(); return activity.shown() }
        // The wrong old password is refused and the right one saves better-pass. Each is left
        // right after submit, and the password screen is reached again through the details screen
        // every time.
        for (old in listOf("wrong-pass1", "admin123")) password().apply {
            type(R.id.editTextOld, old)
            type(R.id.editTextNew, "better-pass")
            type(R.id.editTextConfirm, "better-pass")
            find<View>(R.id.buttonSubmit).performClick()
            leave()
        }
        // The accepted change still reaches the stub after its screen is gone.
        waitFor { "\"password\":\"better-pass\"" in user("2") }
        password().find<View>(R.id.buttonCancel).performClick()
        activity.shown<WelcomeUsersFragment>().apply { type(R.id.editTextName, "Ann Lee"); type(R.id.editTextEmail, "ann.lee@valledor.test"); find<View>(R.id.buttonAdd).performClick() }
        leave()
        // Likewise, the invite is stored even though its screen was left.
        waitFor { "ann.lee@valledor.test" in StubBackend.state() }
    }
}
