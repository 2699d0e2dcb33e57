/*
 * Tests the shell around MainActivity against the stub backend: logging out, the unread badge,
 * notification links, the device token upload, the rate prompt, the staff-leave tutorial and which
 * tab opens first. Server-side effects are read back from the stub's state JSON with regular
 * expressions, so each test checks what the app actually sent. Settings changes are made as admin
 * through Network.config. They reach the app only after SessionData.refreshData, so each such test
 * refreshes before building the activity.
 */
package uk.valledor.nomify.activities

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.view.WindowManager.LayoutParams
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import uk.valledor.nomify.App
import uk.valledor.nomify.AppTest
import uk.valledor.nomify.Flavor
import uk.valledor.nomify.R
import uk.valledor.nomify.StubBackend
import uk.valledor.nomify.adapters.MoreAdapter
import uk.valledor.nomify.fragments.admin.AdminHolidayDetailFragment
import uk.valledor.nomify.fragments.holiday.HolidayFragment
import uk.valledor.nomify.fragments.home.FeedFragment
import uk.valledor.nomify.fragments.more.MoreFragment
import uk.valledor.nomify.login.shown
import uk.valledor.nomify.models.internal.MoreRow
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.network.SessionData
import uk.valledor.nomify.utilities.NotificationHelper
import uk.valledor.nomify.utilities.TutorialHelper
import uk.valledor.nomify.waitFor

@RunWith(RobolectricTestRunner::class)
class MainShellTest : AppTest() {
    /**
     * Builds an activity that has been created, started and resumed. Passing an intent lets a test
     * replay the one LaunchActivity started.
     */
    private fun main(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun MainActivity.navigation() = findViewById<BottomNavigationView>(R.id.navigation)

    /**
     * Returns the raw devices array slice of the stub state. The match stops at the first closing
     * bracket.
     */
    private fun devices() = Regex("\"devices\":\\[[^]]*]").find(StubBackend.state())!!.value

    @Test
    fun logOutRevokesTheTokenClearsTheSessionAndRoutesToLogIn() {
        signIn("employee@valledor.test", "employee123")
        val activity = main()
        activity.navigation().selectedItemId = MainActivity.NAV_MORE
        val more = activity.shown<MoreFragment>()
        val list = more.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // The logout row is found by its value in the adapter, so the test does not depend on row
        // order.
        val row = (list.adapter as MoreAdapter).items.indexOf(MoreRow.LOGOUT)
        list.scrollToPosition(row)
        // A RecyclerView binds only the rows it has laid out, so the test scrolls and then waits
        // for the holder to exist before clicking it.
        waitFor { list.findViewHolderForAdapterPosition(row) != null }
        // The server's token count before logging out. Afterwards it must be exactly one lower,
        // which is how revocation is checked.
        val tokens = Regex("\"tokens\":(\\d+)").find(StubBackend.state())!!.groupValues[1].toInt()
        list.findViewHolderForAdapterPosition(row)!!.itemView.performClick()

        waitFor { activity.isFinishing }
        assertEquals("\"tokens\":${tokens - 1}", Regex("\"tokens\":\\d+").find(StubBackend.state())!!.value)
        assertFalse(Network.core.tokenManager.isLoggedIn())
        assertNull(SessionData.user)
        // generateSequence drains every activity MainActivity started and keeps the last one. That
        // intent is replayed into LaunchActivity, which must now route to login.
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, generateSequence { shadowOf(activity).nextStartedActivity }.last()).setup().get()
        assertEquals(LoginActivity::class.java.name, shadowOf(launch).nextStartedActivity.component?.className)
    }

    @Test
    fun theUnreadCountShowsOnTheFeedOrAsABadgeOnMoreWhenTheFeedIsOff() {
        signIn("employee@valledor.test", "employee123")
        val feedOn = main()
        waitFor { feedOn.notificationUnreadCount != null }
        // Two is the unread count the stub reports for this employee, and it is loaded after the
        // activity starts.
        assertEquals(2, feedOn.notificationUnreadCount)
        feedOn.shown<FeedFragment>()
        // While the feed tab exists, the count belongs to the feed and More carries no badge.
        assertNull(feedOn.navigation().getBadge(MainActivity.NAV_MORE))

        // signIn resets the stub again, so the admin's feed setting is changed on fresh seed data.
        signIn("admin@valledor.test", "admin123")
        var saved: Boolean? = null
        Network.config.putAppSettings(feed = false) { saved = it.result }
        waitFor { saved != null }
        var loaded: Boolean? = null
        SessionData.refreshData { loaded = it }
        // Without this refresh the next activity would still build its bar from the old settings.
        waitFor { loaded != null }
        val feedOff = main()
        waitFor { feedOff.navigation().getBadge(MainActivity.NAV_MORE) != null }
        assertNull(feedOff.navigation().menu.findItem(MainActivity.NAV_HOME))
        // With the home tab gone, the admin's single unread notification moves to a visible badge
        // on More.
        assertEquals(1, feedOff.navigation().getBadge(MainActivity.NAV_MORE)!!.number)
        assertTrue(feedOff.navigation().getBadge(MainActivity.NAV_MORE)!!.isVisible)
    }

    @Test
    fun aNotificationLinkOpensItsTabAlsoWhenLaunchStartsMainFresh() {
        signIn("admin@valledor.test", "admin123")
        // The tapped notification goes through LaunchActivity first, as a cold start would. The
        // intent it starts must carry the link on to MainActivity.
        val tapped = Intent(RuntimeEnvironment.getApplication(), LaunchActivity::class.java).putExtra("internal-url", "holiday")
        val launch = Robolectric.buildActivity(LaunchActivity::class.java, tapped).setup().get()
        val cold = main(shadowOf(launch).nextStartedActivity)
        cold.shown<HolidayFragment>()
        assertEquals(MainActivity.NAV_HOLIDAY, cold.navigation().selectedItemId)

        // The second half covers a warm start. The activity is already showing the feed when
        // newIntent delivers the link. The notification id also opens that request's detail on top
        // of the More tab.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().shown<FeedFragment>()
        controller.newIntent(Intent().putExtra("internal_url", "more").putExtra("notification_id", "81"))
        controller.get().shown<AdminHolidayDetailFragment>()
        assertEquals(MainActivity.NAV_MORE, controller.get().navigation().selectedItemId)
    }

    @Test
    fun theDeviceTokenIsPostedOnceWhenNotificationsAreAllowed() {
        signIn("employee@valledor.test", "employee123")
        // Marks the token as not uploaded, so the first launch must decide whether to post it.
        NotificationHelper.setTokenUploaded(false)
        val first = main()
        // No device is posted before notification permission is granted.
        assertEquals("\"devices\":[]", devices())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Robolectric shows no system prompt, so the grant is recorded on the shadow and the
        // result callback is called directly.
        first.onRequestPermissionsResult(99, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitFor { NotificationHelper.isTokenUploaded() }
        val posted = devices()
        // The posted string doubles as the failure message, so a mismatch shows what the stub
        // stored.
        assertTrue(posted, Regex("\"userId\":\"3\",\"name\":\"[^\"]+\",\"token\":\"local-").containsMatchIn(posted))

        val second = main()
        // Waiting for the unread count lets this launch's requests finish before the devices are
        // compared. An equal slice means the token was not posted twice.
        waitFor { second.notificationUnreadCount != null }
        assertEquals(posted, devices())
    }

    @Test
    fun theRatePromptComesAfterSevenLaunchesAndAWeekAndNoThanksStopsIt() {
        // Forgets any dialog an earlier test left recorded.
        ShadowDialog.reset() // forgets a dialog an earlier test left recorded
        signIn("employee@valledor.test", "employee123")
        // Stores five earlier launches and a first launch eight days ago (8 × 86400000 ms), so the
        // week has passed. The next launch counts as six and shows nothing; the one after counts
        // as seven and prompts.
        RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0).edit()
            .putLong("launch_count", 5).putLong("date_firstlaunch", System.currentTimeMillis() - 8 * 86400000L).commit()
        main()
        assertNull(ShadowDialog.getLatestDialog())

        main()
        val prompt = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(prompt.isShowing)
        assertEquals("Rate Nomify", prompt.findViewById<TextView>(R.id.alertTitle)!!.text.toString())
        // The negative button has to stop the prompt for good. A later launch still passes the
        // count and the age, yet shows no dialog.
        prompt.getButton(Dialog.BUTTON_NEGATIVE).performClick()
        waitFor { !prompt.isShowing }
        ShadowDialog.reset()
        main()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun theLeaveTutorialIsShownOnceInTheStaffLeaveApp() {
        // App.flavor is a lazy property. The test reaches its delegate and overwrites the cached
        // value in _value, and finally sets it to NOMIFY.
        val flavor = App::class.java.getDeclaredField("flavor\$delegate").apply { isAccessible = true }.get(null)
        val value = flavor.javaClass.getDeclaredField("_value").apply { isAccessible = true }
        value.set(flavor, Flavor.STAFFLEAVE)
        try {
            signIn("employee@valledor.test", "employee123")
            // Clears the flag so the tutorial is due on this launch.
            TutorialHelper.holidayTutorialShown = false
            ShadowDialog.reset()
            val first = main()
            first.navigation().selectedItemId = MainActivity.NAV_HOLIDAY
            first.shown<HolidayFragment>()
            val step = ShadowDialog.getLatestDialog() as android.app.AlertDialog
            assertEquals("My Leave", shadowOf(step).title)
            // The positive button advances the tutorial, which then shows its next step as a new
            // dialog.
            step.getButton(Dialog.BUTTON_POSITIVE).performClick()
            waitFor { ShadowDialog.getLatestDialog() !== step }
            // The bar has no room for the planner and admin tabs here, so their steps are left out.
            assertEquals("People", shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).title)
            ShadowDialog.reset()

            // The flag is now set, so a second visit to the leave tab must show no tutorial
            // dialog.
            val second = main()
            second.navigation().selectedItemId = MainActivity.NAV_HOLIDAY
            second.shown<HolidayFragment>()
            assertNull(ShadowDialog.getLatestDialog())
        } finally {
            value.set(flavor, Flavor.NOMIFY)
        }
    }

    @Test
    fun theLeftmostTabOpensAsIfTapped() {
        signIn("admin@valledor.test", "admin123")
        var saved: Boolean? = null
        // With the feed, nominations and people off, the leave tab becomes the leftmost.
        Network.config.putAppSettings(feed = false, nominations = false, people = false) { saved = it.result }
        waitFor { saved != null }
        var loaded: Boolean? = null
        SessionData.refreshData { loaded = it }
        waitFor { loaded != null }
        val activity = main()
        // HolidayFragment appears without any tab being selected. The mode is masked with
        // SOFT_INPUT_MASK_ADJUST, so only the adjust bits are compared.
        activity.shown<HolidayFragment>()
        // the leave tab pans rather than resizes for the keyboard, as when it is tapped
        assertEquals(LayoutParams.SOFT_INPUT_ADJUST_PAN, activity.window.attributes.softInputMode and LayoutParams.SOFT_INPUT_MASK_ADJUST)
    }
}
