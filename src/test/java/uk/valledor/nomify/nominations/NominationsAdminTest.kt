/*
 * Drives the admin screens for awards, departments and nomination settings from the More tab. Each
 * change is checked on the screen and in the stub's JSON store, and for departments and settings
 * also in SessionData or Config.standard. Each test signs in as admin, opens a More row by its
 * title, then adds with the bar's right image button and saves with its right button. The list is
 * fetched through a lambda each time, so it is always read from whichever list screen is shown at
 * that moment.
 */
package uk.valledor.nomify.nominations

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.valledor.nomify.AppTest
import uk.valledor.nomify.R
import uk.valledor.nomify.StubBackend
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.fragments.admin.AdminAwardDetailFragment
import uk.valledor.nomify.fragments.admin.AdminAwardsFragment
import uk.valledor.nomify.fragments.admin.AdminDepartmentDetailFragment
import uk.valledor.nomify.fragments.admin.AdminDepartmentsFragment
import uk.valledor.nomify.fragments.admin.AdminNominationSettingsFragment
import uk.valledor.nomify.fragments.more.MoreFragment
import uk.valledor.nomify.network.SessionData

@RunWith(RobolectricTestRunner::class)
class NominationsAdminTest : AppTest() {
    @Test
    fun addEditAndDeleteAnAward() {
        signIn("admin@valledor.test", "admin123")
        val activity = openMore("Awards")
        val list = { activity.showing<AdminAwardsFragment>().requireView().findViewById<RecyclerView>(R.id.recyclerView) }
        // Finding a known row first makes sure the list has loaded before the add button is
        // pressed.
        findRow(list(), "Customer Hero")
        activity.findViewById<View>(R.id.buttonRightImage).performClick()
        var view = activity.showing<AdminAwardDetailFragment>().requireView()
        view.findViewById<EditText>(R.id.editTextName).setText("Rising Star")
        view.findViewById<EditText>(R.id.editTextSummary).setText("New and already shining.")
        // Saving returns to the list, and tapping the new row opens its detail screen again for
        // editing.
        activity.findViewById<View>(R.id.buttonRight).performClick()
        tapRow(list(), "Rising Star")
        assertEquals("New and already shining.", stubList("awards").first { it.getString("name") == "Rising Star" }.getString("summary"))

        view = activity.showing<AdminAwardDetailFragment>().requireView()
        view.findViewById<EditText>(R.id.editTextName).setText("Rising Stars")
        activity.findViewById<View>(R.id.buttonRight).performClick()
        tapRow(list(), "Rising Stars")
        // Renaming must change the one stored award rather than add a second.
        assertEquals(1, stubList("awards").count { it.getString("name") == "Rising Stars" })

        activity.showing<AdminAwardDetailFragment>().requireView().findViewById<View>(R.id.buttonDelete).performClick()
        findRow(list(), "Team Player")
        // After the delete, the screen and the stub are both left with the two remaining awards,
        // in the same order.
        assertEquals(listOf("Team Player", "Customer Hero"), activity.showing<AdminAwardsFragment>().items.map { it.name })
        assertEquals(listOf("Team Player", "Customer Hero"), stubList("awards").map { it.getString("name") })
    }

    @Test
    fun addRenameAndDeleteADepartmentAndTheSessionFollows() {
        signIn("admin@valledor.test", "admin123")
        val activity = openMore("Departments")
        val list = { activity.showing<AdminDepartmentsFragment>().requireView().findViewById<RecyclerView>(R.id.recyclerView) }
        findRow(list(), "People & Culture")
        activity.findViewById<View>(R.id.buttonRightImage).performClick()
        activity.showing<AdminDepartmentDetailFragment>().requireView().findViewById<EditText>(R.id.editTextName).setText("Finance")
        activity.findViewById<View>(R.id.buttonRight).performClick()
        tapRow(list(), "Finance")
        // The new department is appended to SessionData too, after the two existing ones.
        assertEquals(listOf("Operations", "People & Culture", "Finance"), SessionData.departments!!.map { it.name })

        activity.showing<AdminDepartmentDetailFragment>().requireView().findViewById<EditText>(R.id.editTextName).setText("Finance & Legal")
        activity.findViewById<View>(R.id.buttonRight).performClick()
        tapRow(list(), "Finance & Legal")
        assertEquals("Finance & Legal", SessionData.departments!!.last().name)
        // The renamed department keeps its place at the end in both the session and the store.
        assertEquals("Finance & Legal", stubList("departments").last().getString("name"))

        activity.showing<AdminDepartmentDetailFragment>().requireView().findViewById<View>(R.id.buttonDelete).performClick()
        findRow(list(), "Operations")
        // Deleting removes the department from the session and the store alike.
        assertEquals(listOf("Operations", "People & Culture"), SessionData.departments!!.map { it.name })
        assertEquals(listOf("Operations", "People & Culture"), stubList("departments").map { it.getString("name") })
    }

    @Test
    fun saveTheAwardLabelsAndNominationDates() {
        signIn("admin@valledor.test", "admin123")
        val activity = openMore("Nomination Settings")
        val view = activity.showing<AdminNominationSettingsFragment>().requireView()
        // The title field starts from the stored awards name.
        assertEquals("Valledor Awards", view.findViewById<EditText>(R.id.editTextTitle).text.toString())
        view.findViewById<EditText>(R.id.editTextTitle).setText("Valledor Stars")
        view.findViewById<EditText>(R.id.editTextDescription).setText("Tell us who shone.")
        // Start is tomorrow and end is two months later, both local dates.
        val start = LocalDate().plusDays(1)
        val end = start.plusMonths(2)
        for ((id, day) in listOf(R.id.textViewStartDate to start, R.id.textViewEndDate to end)) {
            // Clicking a date field opens a picker, and pickDate chooses the day in it.
            view.findViewById<View>(id).performClick()
            pickDate(day)
        }
        activity.findViewById<View>(R.id.buttonRight).performClick()
        // Saving takes the app back to the More screen.
        activity.showing<MoreFragment>()

        val saved = JSONObject(StubBackend.state()).getJSONObject("config").getJSONObject("nominations")
        assertEquals("Valledor Stars" to "Tell us who shone.", saved.getJSONObject("awards").let { it.getString("name") to it.getString("description") })
        // Each date is stored as the picked day followed by T00:00:00.000Z, that is, midnight UTC.
        assertEquals("${start}T00:00:00.000Z" to "${end}T00:00:00.000Z", saved.getJSONObject("date").let { it.getString("start") to it.getString("end") })
        val config = Config.standard.nominations
        // Config holds DateTimes; moving them to UTC makes them equal to the picked days at start
        // of day, whatever zone they were parsed in.
        assertEquals(listOf("Valledor Stars", start.toDateTimeAtStartOfDay(DateTimeZone.UTC), end.toDateTimeAtStartOfDay(DateTimeZone.UTC)),
            listOf(config.awards.name, config.date.start.withZone(DateTimeZone.UTC), config.date.end.withZone(DateTimeZone.UTC)))
    }
}
