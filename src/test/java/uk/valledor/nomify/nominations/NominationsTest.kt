/*
 * Drives the nominations screens of MainActivity under Robolectric against the stub backend and
 * then checks what the stub stored. Each test signs in through splash, walks through fragments
 * with showing, findRow and tapRow, and reads the stub's tables back with stubList. showing waits
 * until the fragment frame holds a fragment of the wanted type that has a view. findRow lays the
 * RecyclerView out again on every check, so rows are bound from the adapter's current data. Order
 * matters: signIn must run before the activity is built, and any backend change the activity has
 * to see at start-up goes in splash's callback, which runs between the two.
 */
package uk.valledor.nomify.nominations

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.joda.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import uk.valledor.corenetwork.HTTP
import uk.valledor.nomify.AppTest
import uk.valledor.nomify.R
import uk.valledor.nomify.StubBackend
import uk.valledor.nomify.activities.MainActivity
import uk.valledor.nomify.fragments.PeopleFragment
import uk.valledor.nomify.fragments.more.MoreFragment
import uk.valledor.nomify.fragments.nominations.AwardFragment
import uk.valledor.nomify.fragments.nominations.NominateFragment
import uk.valledor.nomify.fragments.nominations.NominationSplashFragment
import uk.valledor.nomify.fragments.nominations.NominationsFragment
import uk.valledor.nomify.home.settle
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.network.SessionData
import uk.valledor.nomify.waitFor

/**
 * Each test builds its own MainActivity after a fresh admin sign-in, so no screen state carries
 * over from one test to the next.
 */
@RunWith(RobolectricTestRunner::class)
class NominationsTest : AppTest() {
    @Test
    fun nominateAColleagueFromThePeoplePicker() {
        val activity = splash()
        activity.showing<NominationSplashFragment>().requireView().findViewById<View>(R.id.buttonNominate).performClick()
        tapRow(activity.showing<PeopleFragment>().requireView().findViewById(R.id.recyclerView), "Jo Bennett")
        val view = activity.showing<NominateFragment>().requireView()
        val spinner = view.findViewById<Spinner>(R.id.spinnerAward)
        // The award spinner fills only after its data arrives, so the test waits for both entries
        // before it picks the one at index 1. The final assertion expects that choice to be stored
        // as awardId "51".
        waitFor { spinner.count == 2 }
        spinner.setSelection(1)
        view.findViewById<EditText>(R.id.editTextDescription).setText("Great with customers")
        activity.findViewById<View>(R.id.buttonRight).performClick()
        // A finished save pops the nominate screen, and an empty back stack is the sign that the
        // flow has ended.
        waitFor { activity.supportFragmentManager.backStackEntryCount == 0 }
        // The new record is found by recipient rather than by position, because the table can hold
        // other nominations.
        val made = stubList("nominations").first { it.getString("recipientId") == "4" }
        assertEquals("51" to "Great with customers", made.getString("awardId") to made.getString("more"))
    }

    @Test
    fun editThenDeleteMyNomination() {
        val activity = myNominations()
        val list = activity.showing<NominationsFragment>().requireView().findViewById<RecyclerView>(R.id.recyclerView)
        tapRow(list, "Sam Taylor")
        var view = activity.showing<NominateFragment>().requireView()
        // The form is filled only once its awards load, so the test waits for the spinner before
        // it reads the description.
        waitFor { view.findViewById<Spinner>(R.id.spinnerAward).count == 2 }
        // Opening an existing nomination pre-fills the description with the text already saved.
        assertEquals("Covered three shifts during the busy week.", view.findViewById<EditText>(R.id.editTextDescription).text.toString())
        view.findViewById<Spinner>(R.id.spinnerAward).setSelection(1)
        view.findViewById<EditText>(R.id.editTextDescription).setText("Covered every shift")
        activity.findViewById<View>(R.id.buttonRight).performClick()
        // After the save, the list row shows the newly chosen award's title. Waiting for that row
        // therefore also waits for the list to reflect the edit.
        tapRow(activity.showing<NominationsFragment>().requireView().findViewById(R.id.recyclerView), "Customer Hero")
        assertEquals("51" to "Covered every shift", stubList("nominations")[0].let { it.getString("awardId") to it.getString("more") })

        view = activity.showing<NominateFragment>().requireView()
        view.findViewById<View>(R.id.buttonDelete).performClick()
        activity.showing<NominationsFragment>()
        // Deleting returns to the list at once, but the request can finish later, so the stub
        // table is polled until it is empty.
        waitFor { stubList("nominations").isEmpty() }
    }

    @Test
    fun browseTheAwards() {
        val activity = splash()
        activity.showing<NominationSplashFragment>()
        // On the splash screen, the custom bar's left image button opens the award list.
        activity.findViewById<View>(R.id.buttonLeftImage).performClick()
        val list = activity.showing<AwardFragment>().requireView().findViewById<RecyclerView>(R.id.recyclerView)
        val row = findRow(list, "Customer Hero")
        // A row starts with its back half hidden, and tapping the front reveals the back with the
        // award's message.
        assertTrue(row.findViewById<View>(R.id.layoutBack).visibility == View.GONE)
        row.findViewById<View>(R.id.layoutFront).performClick()
        assertEquals("Goes the extra mile for customers.", row.findViewById<TextView>(R.id.textViewMessage).text.toString())
        assertTrue(row.findViewById<View>(R.id.layoutBack).visibility == View.VISIBLE)
    }

    @Test
    fun nominateWithTheAwardPickerHiddenAndNoAwardsThenLeaveBeforeTheAnswer() {
        // The company hides the award picker and has no awards.
        val activity = splash {
            // done counts finished callbacks: the config PUT and the two award deletions bring it
            // to 3. The session refresh is started only after that, so it reads the changed
            // config, and its callback brings the count to 4.
            var done = 0
            Network.core.request("config.json", listOf("nominations.show.award" to false), method = HTTP.Method.PUT) { done++ }
            for (id in listOf("50", "51")) Network.nominations.deleteAward(id) { done++ }
            waitFor { done == 3 }
            SessionData.refreshData { done++ }
            waitFor { done == 4 }
        }
        activity.showing<NominationSplashFragment>().requireView().findViewById<View>(R.id.buttonNominate).performClick()
        tapRow(activity.showing<PeopleFragment>().requireView().findViewById(R.id.recyclerView), "Jo Bennett")
        activity.showing<NominateFragment>().requireView().findViewById<EditText>(R.id.editTextDescription).setText("Great with customers")
        // The save is tapped and the screen is left at once, before the server has answered.
        activity.findViewById<View>(R.id.buttonRight).performClick()
        activity.findViewById<View>(R.id.buttonLeftImage).performClick()
        // This runs the back navigation now, so the nominate fragment is already gone when the
        // answer arrives.
        activity.supportFragmentManager.executePendingTransactions()
        waitFor { stubList("nominations").any { it.getString("recipientId") == "4" } }
        // settle() runs here so that the late answer is handled while this test is still running.
        settle()
        // With the picker hidden and no awards left, the nomination is stored with a null awardId.
        assertTrue(stubList("nominations").first { it.getString("recipientId") == "4" }.isNull("awardId"))
    }

    @Test
    fun answersThatArriveAfterLeavingMyNominationDoNotCrash() {
        val activity = myNominations()
        // This is a lambda so that each call looks up the list in whichever NominationsFragment is
        // showing at that moment.
        val list = { activity.showing<NominationsFragment>().requireView().findViewById<RecyclerView>(R.id.recyclerView) }
        // Runs the pending back transaction straight after the tap, so the screen is left before
        // any answer comes back.
        val back = { activity.findViewById<View>(R.id.buttonLeftImage).performClick(); activity.supportFragmentManager.executePendingTransactions() }
        // Left before the awards arrive (they have not loaded yet, as on a slow connection).
        val row = findRow(list(), "Sam Taylor")
        settle()
        // Emptying the award cache makes the nominate screen fetch its awards over the network, so
        // they arrive only after back() has left it.
        Network.nominations.awardCache.clear()
        row.performClick()
        activity.supportFragmentManager.executePendingTransactions()
        // The fragment is kept after it is left, so the test can see its late award answer land.
        val nominate = activity.supportFragmentManager.findFragmentById(R.id.fragmentFrame) as NominateFragment
        back()
        // The test passes if the awards reach the fragment that has been left without anything
        // throwing.
        waitFor { nominate.awards.isNotEmpty() }
        // Saved, then deleted, each left before the server answers.
        tapRow(list(), "Sam Taylor")
        activity.showing<NominateFragment>().requireView().findViewById<EditText>(R.id.editTextDescription).setText("Covered every shift")
        activity.findViewById<View>(R.id.buttonRight).performClick()
        back()
        // Confirms that the save reached the server even though its screen was left first.
        waitFor { stubList("nominations")[0].getString("more") == "Covered every shift" }
        settle()
        tapRow(list(), "Sam Taylor")
        activity.showing<NominateFragment>().requireView().findViewById<View>(R.id.buttonDelete).performClick()
        back()
        waitFor { stubList("nominations").isEmpty() }
        settle()
    }

    /**
     * setUp runs after signing in but before the activity is built, so start-up reads any changes
     * it makes. The bottom navigation is then switched to the nominations tab.
     */
    private fun splash(setUp: () -> Unit = {}): MainActivity {
        signIn("admin@valledor.test", "admin123")
        setUp()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = MainActivity.NAV_NOMINATIONS
        return activity
    }

    /** The splash's button to my existing nominations, tapped. */
    private fun myNominations(): MainActivity {
        val activity = splash()
        val existing = activity.showing<NominationSplashFragment>().requireView().findViewById<View>(R.id.buttonExisting)
        // The existing-nominations button is waited on because it is not necessarily shown as soon
        // as the splash appears.
        waitFor { existing.isShown }
        existing.performClick()
        return activity
    }
}

/** The stub backend's table [name], as JSON objects. */
fun stubList(name: String): List<JSONObject> =
    JSONObject(StubBackend.state()).getJSONArray(name).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

/** Waits until the activity's fragment frame shows a [T] with its view, and returns it. */
inline fun <reified T : Fragment> FragmentActivity.showing(): T {
    var shown: Fragment? = null
    // The frame is looked up again on every check because transactions may replace its fragment.
    // Requiring a view lets callers use requireView without a throw.
    waitFor { shown = supportFragmentManager.findFragmentById(R.id.fragmentFrame); shown is T && shown?.view != null }
    return shown as T
}

/** Taps the row of [list] that holds a text view reading [text]. */
fun tapRow(list: RecyclerView, text: String) = findRow(list, text).performClick()

/** Lays the list out until a row holds a text view reading [text], and returns that row. */
fun findRow(list: RecyclerView, text: String): View {
    // Searches a row and all its descendants for a TextView whose whole text equals the target; a
    // partial match does not count.
    fun holds(v: View): Boolean = (v is TextView && v.text.toString() == text) || (v is ViewGroup && (0 until v.childCount).any { holds(v.getChildAt(it)) })
    var row: View? = null
    waitFor {
        // Measures and lays the list out at an exact 1080 by 1920 size on every check. This binds
        // rows from the adapter's current data without waiting for a layout pass to be scheduled.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // Only the attached children are searched. A row that falls below the 1920-pixel height is
        // never found, and the wait keeps going.
        row = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { holds(it) }
        row != null
    }
    return row!!
}

/** Sets the date picker just opened to [day] and taps its OK button, as a user does. */
fun pickDate(day: LocalDate) {
    (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(day.year, day.monthOfYear - 1, day.dayOfMonth) }
        .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // updateDate takes a zero-based month, hence monthOfYear minus one; for example, July (7)
    // becomes 6. Idling the main looper lets the OK button's work finish before this returns.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Opens the More tab of a new MainActivity and taps its row titled [title]. */
fun openMore(title: String): MainActivity {
    // Does not sign in, so callers must already have a session.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = MainActivity.NAV_MORE
    // The row is found by its exact title text through findRow, which waits until the More list
    // shows it.
    tapRow(activity.showing<MoreFragment>().requireView().findViewById(R.id.recyclerView), title)
    return activity
}
