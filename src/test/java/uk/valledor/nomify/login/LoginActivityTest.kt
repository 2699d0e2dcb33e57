/*
 * Robolectric tests for LoginActivity's splash, log-in, sign-up, company sign-up and
 * password-reset fragments against the stub backend. Top-level helpers wait for a fragment in
 * fragmentFrame, find and fill its views, and read the shown text or snackbars. Each test resets
 * StubBackend and builds the activity. It then moves between fragments by tapping their buttons
 * and checks the started intents, the shown messages or the stub's state JSON. The last two tests
 * recreate the activity, or leave a screen before its answer comes.
 */
package uk.valledor.nomify.login

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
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
import uk.valledor.nomify.activities.LoginActivity
import uk.valledor.nomify.activities.MainActivity
import uk.valledor.nomify.activities.WelcomeActivity
import uk.valledor.nomify.fragments.login.CompanySignUpFragment
import uk.valledor.nomify.fragments.login.LoginFragment
import uk.valledor.nomify.fragments.login.PasswordResetFragment
import uk.valledor.nomify.fragments.login.SignUpFragment
import uk.valledor.nomify.fragments.login.SplashFragment
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.network.SessionData
import uk.valledor.nomify.waitFor

/** The frame's fragment once it is of type F and has its view. */
inline fun <reified F : Fragment> FragmentActivity.shown(): F {
    // Both checks are needed: after a transaction the fragment can be attached before its view
    // exists, and find() would throw on requireView.
    waitFor { supportFragmentManager.findFragmentById(R.id.fragmentFrame).let { it is F && it.view != null } }
    // The lookup is repeated after the wait; the cast holds because the wait saw an F there.
    return supportFragmentManager.findFragmentById(R.id.fragmentFrame) as F
}

/**
 * requireView throws IllegalStateException when the fragment has no view, before onCreateView or
 * after onDestroyView.
 */
fun <T : View> Fragment.find(id: Int): T = requireView().findViewById(id)

fun Fragment.type(id: Int, text: String) = find<EditText>(id).setText(text)

/** Every text the screen shows. */
fun Activity.screenText(view: View = window.decorView): String = when {
    // Visibility is checked first, so a hidden group hides all its children, even visible ones.
    view.visibility != View.VISIBLE -> ""
    // Buttons and EditTexts are TextViews too, so labels and typed text are included, each ended
    // by a newline.
    view is TextView -> view.text.toString() + "\n"
    view is ViewGroup -> (0 until view.childCount).joinToString("") { screenText(view.getChildAt(it)) }
    else -> ""
}

/** The texts of the snackbars in [view]. */
fun Activity.snacks(view: View = window.decorView): String = when {
    // Matched by the Material snackbar's text id, with no visibility check, unlike screenText.
    view.id == R.id.snackbar_text && view is TextView -> view.text.toString() + "\n"
    view is ViewGroup -> (0 until view.childCount).joinToString("") { snacks(view.getChildAt(it)) }
    else -> ""
}

/**
 * Waits for the answer to a request sent now. Answers to requests sent before it are mostly handled
 * by then, but not surely (each goes on its own thread): a test that reads what one brings waits for it.
 */
fun earlierAnswersHandled() {
    // Any blank-credential auth request serves; the callback ignores its outcome, so a refusal
    // counts as answered as well.
    var answered = false
    Network.core.tokenManager.authUser("", "") { answered = true }
    waitFor { answered }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LoginActivityTest : AppTest() {
    /**
     * Builds a fresh LoginActivity, taps log-in on the splash, and returns the activity with the
     * LoginFragment once it has its view.
     */
    private fun loginScreen(): Pair<LoginActivity, LoginFragment> {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.shown<SplashFragment>().find<View>(R.id.buttonLogin).performClick()
        // shown() takes LoginFragment as its type from the declared Pair return type.
        return activity to activity.shown()
    }

    private fun LoginFragment.logIn(email: String, password: String) {
        type(R.id.editTextUsername, email)
        type(R.id.editTextPassword, password)
        find<View>(R.id.buttonLogin).performClick()
    }

    /**
     * A wrong password shows a snackbar and starts nothing; the right one starts MainActivity and
     * finishes the login screen, and a new login screen comes up with the email filled in.
     */
    @Test
    fun logInRefusesAWrongPasswordThenOpensMainAndRemembersTheEmail() {
        StubBackend.reset()
        val (activity, login) = loginScreen()
        login.logIn("employee@valledor.test", "not-my-password")
        waitFor { "We couldn't log you in" in activity.snacks() }
        // peekNextStartedActivity does not remove the intent, unlike nextStartedActivity below.
        assertEquals(null, shadowOf(activity).peekNextStartedActivity())

        login.logIn("employee@valledor.test", "employee123")
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)

        // A separate activity instance, so the email it shows must come from state kept outside
        // the first activity.
        val (_, again) = loginScreen()
        assertEquals("employee@valledor.test", again.find<EditText>(R.id.editTextUsername).text.toString())
    }

    @Test
    fun aFirstLogInOpensTheWelcomeWithThePassword() {
        // An account logging in for the first time goes to WelcomeActivity and carries the
        // password it typed as the extra "welcome_password".
        StubBackend.reset()
        val (activity, login) = loginScreen()
        login.logIn("new@valledor.test", "new12345")
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(WelcomeActivity::class.java.name, next.component?.className)
        assertEquals("new12345", next.getStringExtra("welcome_password"))
    }

    @Test
    fun signUpRegistersTheEmailAndTheNewUserCanLogIn() {
        StubBackend.reset()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.shown<SplashFragment>().find<View>(R.id.buttonJoin).performClick()
        // After the join tap the sign-up fragment is shown, and it goes back to log-in once the
        // registration is answered.
        val signUp = activity.shown<SignUpFragment>()
        signUp.type(R.id.editTextEmail, "jamie.lee@valledor.test")
        signUp.find<View>(R.id.buttonSignup).performClick()

        val login = activity.shown<LoginFragment>()
        // registrationSuccess is read from the sign-up fragment object after it has left the
        // frame.
        waitFor { signUp.registrationSuccess in activity.screenText() }
        assertEquals("jamie.lee@valledor.test", login.find<EditText>(R.id.editTextUsername).text.toString())
        // StubBackend.state() is matched as JSON text, so the key and value must appear with
        // exactly this quoting and no spaces.
        assertTrue("\"email\":\"jamie.lee@valledor.test\"" in StubBackend.state())

        // The newly registered account logs in with a fixed password and, like any first log-in,
        // goes to WelcomeActivity.
        login.logIn("jamie.lee@valledor.test", "changeme1")
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(WelcomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun registerACompanyRecordsTheSignUpAndReturnsToLogIn() {
        StubBackend.reset()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.shown<SplashFragment>().find<View>(R.id.buttonCreateTeam).performClick()
        val company = activity.shown<CompanySignUpFragment>()
        company.type(R.id.editTextEmail, "owner@acme.test")
        company.type(R.id.editTextCompanyName, "Acme Ltd")
        company.find<View>(R.id.buttonSignup).performClick()

        val login = activity.shown<LoginFragment>()
        waitFor { "Company registration successful" in activity.screenText() }
        assertEquals("owner@acme.test", login.find<EditText>(R.id.editTextUsername).text.toString())
        // "[^]]*" cannot cross a closing bracket, so the email and company must follow each other
        // inside the signups array, not in a later array of the state.
        assertTrue(Regex("\"signups\":\\[\\{[^]]*\"email\":\"owner@acme.test\",\"company\":\"Acme Ltd\"").containsMatchIn(StubBackend.state()))
    }

    @Test
    fun passwordResetSendsTheRequestAndReturnsToLogInWithTheMessage() {
        StubBackend.reset()
        val (activity, login) = loginScreen()
        login.find<View>(R.id.buttonReset).performClick()
        val reset = activity.shown<PasswordResetFragment>()
        reset.type(R.id.editTextEmail, "employee@valledor.test")
        reset.find<View>(R.id.buttonReset).performClick()

        // Waits for the log-in fragment to be resumed again and to show the reset fragment's
        // resetSuccess text.
        waitFor { login.isResumed && login.find<TextView>(R.id.textViewMessage).text == reset.resetSuccess }
        // The reset is recorded against the employee's stub user id "3", as the first entry of
        // resets.
        assertTrue(Regex("\"resets\":\\[\\{\"userId\":\"3\"").containsMatchIn(StubBackend.state()))
    }

    @Test
    fun logInAndSignUpKeepWorkingAfterTheScreenIsRotated() {
        StubBackend.reset()
        // Taps a splash button, runs work posted to the main looper so the navigation takes
        // effect, then recreates the activity as a rotation would, and returns the new instance.
        fun rotatedOn(button: Int) = Robolectric.buildActivity(LoginActivity::class.java).setup().apply {
            get().shown<SplashFragment>().find<View>(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            recreate()
        }.get()
        // On each recreated activity the restored fragment's buttons must still move on to the
        // next fragment.
        rotatedOn(R.id.buttonLogin).apply { shown<LoginFragment>().find<View>(R.id.buttonReset).performClick(); shown<PasswordResetFragment>() }
        rotatedOn(R.id.buttonJoin).apply { shown<SignUpFragment>().find<View>(R.id.buttonCompany).performClick(); shown<CompanySignUpFragment>() }
    }

    /**
     * Each action is followed by leaving its fragment before the answer. earlierAnswersHandled
     * then makes sure the answer has been handled while the fragment is gone, and the test passes
     * if nothing throws.
     */
    @Test
    fun answersThatArriveAfterLeavingAScreenDoNotCrash() {
        StubBackend.reset()
        val (activity, login) = loginScreen()
        // a refused log-in, then one that succeeds, each left for the splash before the answer
        login.logIn("employee@valledor.test", "not-my-password")
        // Back from log-in returns to the splash while the refusal is still pending.
        activity.onBackPressed()
        earlierAnswersHandled()
        activity.shown<SplashFragment>().find<View>(R.id.buttonLogin).performClick()
        activity.shown<LoginFragment>().logIn("employee@valledor.test", "employee123")
        activity.onBackPressed()
        // The successful log-in was left too, so the wait is on its session load having begun.
        waitFor { SessionData.reasons != null } // the session is loading
        earlierAnswersHandled()

        // a password reset, then a sign-up refused for a registered email
        activity.shown<SplashFragment>().find<View>(R.id.buttonLogin).performClick()
        activity.shown<LoginFragment>().find<View>(R.id.buttonReset).performClick()
        activity.shown<PasswordResetFragment>().apply { type(R.id.editTextEmail, "employee@valledor.test"); find<View>(R.id.buttonReset).performClick() }
        activity.onBackPressed()
        earlierAnswersHandled()
        // The first back leaves the reset fragment for log-in, and this second one leaves log-in
        // for the splash.
        activity.onBackPressed()
        activity.shown<SplashFragment>().find<View>(R.id.buttonJoin).performClick()
        // An email the stub already has, so the sign-up is refused after its fragment is gone.
        activity.shown<SignUpFragment>().apply { type(R.id.editTextEmail, "employee@valledor.test"); find<View>(R.id.buttonSignup).performClick() }
        activity.onBackPressed()
        earlierAnswersHandled()
        // and a company sign-up refused the same way
        activity.shown<SplashFragment>().find<View>(R.id.buttonJoin).performClick()
        activity.shown<SignUpFragment>().find<View>(R.id.buttonCompany).performClick()
        activity.shown<CompanySignUpFragment>().apply { type(R.id.editTextEmail, "employee@valledor.test"); type(R.id.editTextCompanyName, "Acme Ltd"); find<View>(R.id.buttonSignup).performClick() }
        activity.onBackPressed()
        earlierAnswersHandled()
    }
}
