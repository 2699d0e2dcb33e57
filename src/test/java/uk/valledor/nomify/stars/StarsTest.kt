/*
 * Checks giving and taking back a star on a person's profile as the admin, against the stub
 * backend. tapJo opens the People tab and taps Jo Bennett. The intent MainActivity then starts is
 * kept, so profileList can build a fresh ProfileActivity from it whenever the list must be
 * reloaded from the stub. Star reasons sit in a circular menu whose children are told apart by
 * their tag, and each result is checked in the stub's stars list.
 */
package uk.valledor.nomify.stars

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import uk.valledor.nomify.AppTest
import uk.valledor.nomify.R
import uk.valledor.nomify.activities.MainActivity
import uk.valledor.nomify.activities.ProfileActivity
import uk.valledor.nomify.fragments.PeopleFragment
import uk.valledor.nomify.fragments.profile.ProfileFragment
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.nominations.findRow
import uk.valledor.nomify.nominations.showing
import uk.valledor.nomify.nominations.stubList
import uk.valledor.nomify.nominations.tapRow
import uk.valledor.nomify.views.ExplodingButton
import uk.valledor.nomify.waitFor
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StarsTest : AppTest() {
    @Test
    fun giveAStarForTheSixthReasonSeeItOnTheProfileAndTakeItBack() {
        val main = tapJo()
        val intent = shadowOf(main).nextStartedActivity

        var list = profileList(intent)
        val row = findRow(list, "Jo Bennett")
        row.findViewById<View>(R.id.buttonStar).performClick()
        val menu = row.findViewById<ViewGroup>(R.id.circularMenu)
        var sixth: View? = null
        // The menu's children appear only after the star is tapped, so the search repeats inside
        // the wait. Tag 5 is the sixth reason, shown as Customer focus and saved as reasonId 65.
        waitFor { sixth = (0 until menu.childCount).map { menu.getChildAt(it) }.firstOrNull { it.tag == 5 }; sixth != null }
        sixth!!.performClick()
        assertEquals("Customer focus", row.findViewById<TextView>(R.id.textViewContent).text.toString())
        row.findViewById<View>(R.id.buttonShowMessage).performClick()
        row.findViewById<EditText>(R.id.editTextMessage).setText("Thanks for looking after the client")
        row.findViewById<View>(R.id.buttonSubmit).performClick()
        waitFor { stubList("stars").any { it.getString("toId") == "4" } }
        assertEquals("65", stubList("stars").first { it.getString("toId") == "4" }.getString("reasonId"))

        // A new profile activity reloads the list, so the star now shows as its own row with
        // sender and message.
        list = profileList(intent)
        val star = findRow(list, "Customer focus")
        assertEquals("Alex Morgan" to "Thanks for looking after the client",
            star.findViewById<TextView>(R.id.textViewUser).text.toString() to star.findViewById<TextView>(R.id.textViewMessage).text.toString())
        // Tapping the star again asks for confirmation in an alert, and its positive button
        // removes the star from the stub.
        findRow(list, "Jo Bennett").findViewById<View>(R.id.buttonStar).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { stubList("stars").none { it.getString("toId") == "4" } }
    }

    @Test
    fun aStarTheServerRefusesLooksOffAfterItsAnimation() {
        val main = tapJo()
        val row = findRow(profileList(shadowOf(main).nextStartedActivity), "Jo Bennett")
        // Jo is starred from another device meanwhile, so the server refuses this star.
        var starred = false
        // A star for user 4 is posted straight through Network first, so the later star from the
        // UI is refused.
        Network.stars.post("4", "60", null) { starred = it.isSuccess }
        waitFor { starred }
        row.findViewById<View>(R.id.buttonStar).performClick()
        val menu = row.findViewById<ViewGroup>(R.id.circularMenu)
        var first: View? = null
        waitFor { first = (0 until menu.childCount).map { menu.getChildAt(it) }.firstOrNull { it.tag == 0 }; first != null }
        first!!.performClick()
        row.findViewById<View>(R.id.buttonSubmit).performClick()
        val button = row.findViewById<ExplodingButton>(R.id.starButton)
        // isOn turning false shows the refusal was handled. A second of idling lets the animation
        // end, leaving the button at alpha 128 of 255, about half.
        waitFor { !button.isOn }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(128, button.imageAlpha)
    }

    /** The People tab's row for Jo Bennett, tapped by the admin. */
    private fun tapJo(): MainActivity {
        signIn("admin@valledor.test", "admin123")
        // The caller reads nextStartedActivity from the returned activity to get the profile's
        // intent.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = MainActivity.NAV_PEOPLE
        tapRow(main.showing<PeopleFragment>().requireView().findViewById(R.id.recyclerView), "Jo Bennett")
        return main
    }

    private fun profileList(intent: Intent): RecyclerView {
        // Each call builds a new ProfileActivity, so one intent can serve for several fresh loads.
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, intent).setup().get()
        return profile.showing<ProfileFragment>().requireView().findViewById(R.id.recyclerView)
    }
}
