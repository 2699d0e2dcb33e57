/*
 * Tests the People tab: its directory layout, filters, search, phone dialog, profile opening and
 * adding a colleague. It also holds helpers that tests in other packages import. rows and texts
 * turn visible views into strings, so assertions compare what a user would read. started skips
 * permission-request intents and returns the next real activity. stubUser and str read user
 * records from the stub backend's state. openPeople builds MainActivity, switches to the People
 * tab and waits until every adapter item is a laid-out child. Each test signs in before calling
 * openPeople.
 */
package uk.valledor.nomify.people

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import uk.valledor.nomify.AppTest
import uk.valledor.nomify.R
import uk.valledor.nomify.activities.MainActivity
import uk.valledor.nomify.activities.ProfileActivity
import uk.valledor.nomify.fragments.PeopleFragment
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.fragments.UserAddFragment
import uk.valledor.nomify.StubBackend
import uk.valledor.nomify.views.FilterView
import uk.valledor.nomify.waitFor

/** The texts of a view's visible rows, one string per row. */
fun rows(list: RecyclerView): List<String> = (0 until list.childCount).map { texts(list.getChildAt(it)).joinToString(" ") }

/**
 * Walks the view tree in child order and skips any view that is not VISIBLE, together with its
 * whole subtree. Blank TextViews are dropped. For example, a row holding a name and a department
 * gives two strings, which rows joins into "Sam Taylor People & Culture".
 */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> listOf()
    view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> listOf()
}

/** The next activity the app started, past the permission requests the system shows. */
fun started(activity: android.app.Activity): String? = generateSequence { shadowOf(activity).nextStartedActivity }
    .firstOrNull { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }?.component?.className

/** The stub backend's record of the user with this email. */
fun stubUser(email: String): JsonObject = Json.parseToJsonElement(StubBackend.state()).jsonObject["users"]!!.jsonArray
    .map { it.jsonObject }.first { it.str("email") == email }

/**
 * Returns null for a missing key, a nested object or array, or a JSON null. Numbers and booleans
 * come back as text, such as "true" or "11", and that text is what the tests compare.
 */
fun JsonObject.str(key: String): String? = (get(key) as? JsonPrimitive)?.contentOrNull

/**
 * The tall screen lets all of the short stub directory lay out at once, so the child count can
 * match the adapter's item count.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class PeopleTest : AppTest() {
    /**
     * The controller is kept so addColleagueFromPeople can drive the activity's lifecycle when it
     * comes back from a profile.
     */
    private lateinit var main: org.robolectric.android.controller.ActivityController<MainActivity>

    /**
     * The wait needs more than one child and as many children as adapter items, so the footer row
     * is bound before any assertion runs.
     */
    private fun openPeople(): Pair<MainActivity, PeopleFragment> {
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = main.get()
        activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = MainActivity.NAV_PEOPLE
        var people: PeopleFragment? = null
        waitFor {
            people = activity.supportFragmentManager.findFragmentById(R.id.fragmentFrame) as? PeopleFragment
            people?.view?.findViewById<RecyclerView>(R.id.recyclerView)?.let { it.childCount > 1 && it.childCount == it.adapter?.itemCount } == true
        }
        return activity to people!!
    }

    @Test
    fun directoryInSectionsSearchFilterProfileAndPhone() {
        signIn("admin@valledor.test", "admin123")
        var done = false
        // Jo is made inactive before the activity loads, so the Inactive filter has someone to
        // show.
        Network.profile.putActive("4", false) { done = true } // Jo has left
        waitFor { done }
        val (activity, people) = openPeople()
        val list = people.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // People are grouped under a letter row for the first letter of the surname (Bennett gives
        // B, Taylor gives T), and a footer row ends the list.
        assertEquals(listOf("B", "Jo Bennett", "T", "Sam Taylor People & Culture",
            "Can't find who you're looking for? Add a new colleague."), rows(list))

        // filter by inactive or department
        val filters = people.requireView().findViewById<FilterView>(R.id.filterView)
        assertEquals(listOf("All", "Inactive", "People & Culture"), filters.filters.map { it.name })
        shadowOf(Looper.getMainLooper()).idle()
        filters.getChildAt(1).performClick()
        // The Inactive filter leaves 3 rows: the B header, Jo, and the footer.
        waitFor { rows(list).size == 3 }
        assertEquals(listOf("B", "Jo Bennett"), rows(list).take(2))
        filters.getChildAt(2).performClick()
        // The department filter is done once its first row is the T header.
        waitFor { rows(list)[0] == "T" }
        assertEquals(listOf("T", "Sam Taylor People & Culture"), rows(list).take(2))
        filters.getChildAt(0).performClick()

        // search by keyword
        people.requireView().findViewById<uk.valledor.nomify.views.SearchView>(R.id.searchView).editText.setText("benn")
        // A keyword match shows only the matching person and the footer, which makes 2 rows, with
        // no letter header.
        waitFor { rows(list).firstOrNull() == "Jo Bennett" }
        assertEquals(2, rows(list).size)
        people.requireView().findViewById<uk.valledor.nomify.views.SearchView>(R.id.searchView).editText.setText("")
        // Clearing the search brings back all 5 rows.
        waitFor { rows(list).size == 5 }

        // phone: copy
        list.getChildAt(3).findViewById<View>(R.id.buttonPhone).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's number is picked out of its texts by its 077 prefix.
        assertEquals("07700 900002", texts(dialog.window!!.decorView).first { it.startsWith("077") })
        // The negative button copies the number, and idling lets the clipboard write finish before
        // it is read.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("07700 900002", clipboard.primaryClip!!.getItemAt(0).text)

        // phone: call, once the permission is granted
        shadowOf(activity.application).grantPermissions(android.Manifest.permission.CALL_PHONE)
        list.getChildAt(3).findViewById<View>(R.id.buttonPhone).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The dial URI keeps the number exactly as shown, space included.
        assertEquals("tel:07700 900002", shadowOf(activity).nextStartedActivity.data.toString())

        // tap to open the profile
        list.getChildAt(3).performClick()
        // started skips any permission-request intents ahead of the profile intent.
        assertEquals(ProfileActivity::class.java.name, started(activity))
    }

    @Test
    fun addColleagueFromPeople() {
        signIn("admin@valledor.test", "admin123")
        val (activity, people) = openPeople()
        // The People bar's right image button opens the add-colleague screen.
        people.customBar!!.buttonRightImage!!.performClick()
        var add: UserAddFragment? = null
        waitFor { add = activity.supportFragmentManager.findFragmentById(R.id.fragmentFrame) as? UserAddFragment; add?.view != null }
        add!!.requireView().findViewById<EditText>(R.id.editTextName).setText("Chris Lee")
        add!!.requireView().findViewById<EditText>(R.id.editTextEmail).setText("chris@valledor.test")
        assertEquals("Add", add!!.customBar!!.buttonRight!!.text)
        add!!.customBar!!.buttonRight!!.performClick()

        // Adding a colleague ends by starting ProfileActivity for them.
        waitFor { started(activity) == ProfileActivity::class.java.name }
        assertEquals("Chris Lee", stubUser("chris@valledor.test").let { "${it.str("firstname")} ${it.str("lastname")}" })
        // Runs the activity's lifecycle as if it were returning from the profile screen.
        main.pause().stop().restart().start().resume() // back from the profile
        activity.unwindFragment()
        waitFor { people.view?.findViewById<RecyclerView>(R.id.recyclerView)?.let { rows(it).contains("Chris Lee") } == true }
        // The new surname, Lee, gets its own L section, placed between B and T.
        assertEquals(listOf("B", "Jo Bennett", "L", "Chris Lee", "T"), rows(people.requireView().findViewById(R.id.recyclerView)).take(5))
    }
}
