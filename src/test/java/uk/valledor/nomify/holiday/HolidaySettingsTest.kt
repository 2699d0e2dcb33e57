/*
 * Robolectric tests of the holiday settings screens, reached as the admin: a colleague's allowance
 * and approvers, the admin's approvees, time off in lieu, and screens left before their answers
 * arrive. Each test acts through the views, using the helpers shared with the request tests. It
 * then polls the stub's JSON through the private helpers at the end of the class, which reparse
 * the stub state on every call. Swipe removals reach the stub only after the clock has run past
 * the snackbar, so the tests advance 5000 ms before checking.
 */
package uk.valledor.nomify.holiday

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import org.joda.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import uk.valledor.nomify.AppTest
import uk.valledor.nomify.R
import uk.valledor.nomify.activities.MainActivity
import uk.valledor.nomify.fragments.PeopleFragment
import uk.valledor.nomify.fragments.holiday.HolidayApproveeFragment
import uk.valledor.nomify.fragments.holiday.HolidaySettingsFragment
import uk.valledor.nomify.fragments.holiday.ToilDetailFragment
import uk.valledor.nomify.fragments.holiday.ToilListFragment
import uk.valledor.nomify.fragments.profile.ProfileAdminFragment
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.network.SessionData
import uk.valledor.nomify.views.RecipientView

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class HolidaySettingsTest : AppTest() {

    @Test
    fun holidaySettingsOfAColleague() {
        val activity = openTab("admin@valledor.test", "admin123", MainActivity.NAV_MORE)
        val screen = activity.content()
        var sam: User? = null
        // User 3 is fetched through the network, because the admin profile screen is built from a
        // User.
        Network.profile.get("3") { sam = it.result }
        await { sam != null }
        activity.presentFragment(ProfileAdminFragment.newInstance(sam!!))
        await { screen.has("Holiday Settings") }
        screen.click("Holiday Settings")
        val allowance = { screen.findViewById<EditText>(R.id.editTextAllowance) }
        // Waits for the settings screen with its allowance loaded and an approver listed.
        await { activity.shown() is HolidaySettingsFragment && allowance().text.toString() == "25" && screen.has("Alex Morgan") }

        allowance().setText("20")
        screen.click("Works weekends")
        activity.findViewById<View>(R.id.buttonRight).performClick()
        // The stub stores the allowance of the current year under snake_case keys.
        await { allowanceOf("3").let { it.getDouble("entitlement") == 20.0 && it.getBoolean("works_weekends") && !it.getBoolean("is_percent") } }

        // Switching to a percentage shows the contract-length field.
        screen.findViewById<View>(R.id.textViewPercentage).performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.editTextContractLength).visibility)
        allowance().setText("12.5")
        screen.findViewById<EditText>(R.id.editTextContractLength).setText("30")
        // Position 1 of the period spinner is saved as "monthly".
        screen.findViewById<Spinner>(R.id.spinnerContractPeriod).setSelection(1)
        activity.findViewById<View>(R.id.buttonRight).performClick()
        await { allowanceOf("3").let { it.getBoolean("is_percent") && it.getDouble("entitlement") == 12.5 && it.getDouble("contracted_hours") == 30.0 && it.getString("contract_period") == "monthly" } }

        screen.findViewById<View>(R.id.buttonApprovers).performClick()
        await { activity.shown() is PeopleFragment && screen.has("Jo Bennett") }
        screen.click("Jo Bennett")
        activity.findViewById<View>(R.id.buttonLeftImage).performClick()
        await { activity.shown() is HolidaySettingsFragment && screen.has("Jo Bennett") && screen.has("Alex Morgan") }
        activity.findViewById<View>(R.id.buttonRight).performClick()
        // After the added approver, the ids read "2,4".
        await { approversOf("3") == "2,4" }

        // The right-hand view on an approver's row removes that approver and saves straight away,
        // with no Save tap.
        screen.findViewById<LinearLayout>(R.id.layoutApprovers).all<RecipientView>().first { it.has("Alex Morgan") }.findViewById<View>(R.id.viewRightClick).performClick()
        await { approversOf("3") == "4" && !screen.has("Alex Morgan") }
    }

    @Test
    fun removeAnApprovee() {
        // Swiping the approvee empties only that person's approver list. User 4 still lists 2.
        val (activity, screen) = openApprovees()

        screen.swipe("Sam Taylor")
        await { "Approvee Removed" in snacks(activity) && !screen.has("Sam Taylor") }
        advance(5000)
        await { approversOf("3") == "" }
        assertEquals("2", approversOf("4"))
    }

    @Test
    fun awardListAndDeleteTimeOffInLieu() {
        val activity = openTab("admin@valledor.test", "admin123", MainActivity.NAV_MORE)
        val screen = activity.content()
        // Reparses the stub's time-off entries on every call.
        val toil = { stub().getJSONArray("toil").let { t -> (0 until t.length()).map { t.getJSONObject(it) } } }
        await { screen.has("Award Time Off in Lieu") }
        screen.click("Award Time Off in Lieu")
        await { screen.has("Sam Taylor") }
        screen.click("Sam Taylor")
        await { activity.shown() is ToilListFragment && screen.has("Weekend stocktake") }

        activity.findViewById<View>(R.id.buttonRightImage).performClick()
        await { activity.shown() is ToilDetailFragment }
        screen.findViewById<EditText>(R.id.editTextReason).setText("Covered Saturday")
        screen.findViewById<EditText>(R.id.editTextNumber).setText("1.5")
        activity.findViewById<View>(R.id.buttonRight).performClick()
        await { "Time Off Added" in snacks(activity) }
        // The newest entry is the last one, with its user, amount and awarder ids.
        assertEquals("3 1.5 2", toil().last().let { "${it.getString("userId")} ${it.getDouble("amount")} ${it.getString("awardedById")}" })

        activity.findViewById<View>(R.id.buttonLeftImage).performClick()
        await { activity.shown() is ToilListFragment && screen.has("Covered Saturday") }
        screen.swipe("Weekend stocktake")
        advance(5000)
        await { toil().map { it.getString("reason") } == listOf("Covered Saturday") }
    }

    @Test
    fun answersThatArriveAfterLeavingTheSettingsDoNotCrash() {
        val activity = openTab("admin@valledor.test", "admin123", MainActivity.NAV_MORE)
        val screen = activity.content()
        val sam = sam()
        // Left before its stats and approvers arrive
        activity.open(HolidaySettingsFragment.newInstance(sam, null))
        activity.supportFragmentManager.popBackStackImmediate()
        settle()

        // Saved, then left before the answer
        activity.open(HolidaySettingsFragment.newInstance(sam, null))
        await { screen.findViewById<EditText>(R.id.editTextAllowance).text.toString() == "25" && screen.has("Alex Morgan") }
        screen.findViewById<EditText>(R.id.editTextAllowance).setText("20")
        activity.findViewById<View>(R.id.buttonRight).performClick()
        // Popped before the save's answer is handled, while the save still reaches the stub.
        activity.supportFragmentManager.popBackStackImmediate()
        await { allowanceOf("3").getDouble("entitlement") == 20.0 }
        settle()

        // An approver removed, then left before the answer
        activity.open(HolidaySettingsFragment.newInstance(sam, null))
        await { screen.has("Alex Morgan") }
        screen.findViewById<LinearLayout>(R.id.layoutApprovers).all<RecipientView>().first { it.has("Alex Morgan") }.findViewById<View>(R.id.viewRightClick).performClick()
        activity.supportFragmentManager.popBackStackImmediate()
        await { approversOf("3") == "" }
        settle()
    }

    // Removed elsewhere meanwhile, the last row's removal fails after another row has gone too
    @Test
    fun aFailedRemovalPutsTheRowBack() {
        val (activity, screen) = openApprovees()
        var done = false
        // Removes approver 2 from user 4 directly, so the app's later removal of that row fails.
        Network.profile.deleteApprover("4", "2") { done = it.isSuccess }
        await { done }
        screen.swipe("Jo Bennett")
        screen.swipe("Sam Taylor")
        advance(1000)
        // After 1000 ms the failed row is back, while the other row stays removed.
        await { screen.has("Jo Bennett") && !screen.has("Sam Taylor") }
        advance(5000)
        await { approversOf("3") == "" }

        val sam = sam()
        done = false
        // The same pattern for time off in lieu: an entry is added and then deleted directly, so
        // the app's later removal of it fails.
        Network.profile.postToil("3", 2f, "Covered Saturday") { done = it.isSuccess }
        await { done }
        activity.open(ToilListFragment.newInstance(sam))
        await { screen.has("Weekend stocktake") && screen.has("Covered Saturday") }
        done = false
        Network.profile.deleteToil("3", toil().first { it.getString("reason") == "Covered Saturday" }.getString("id")) { done = it.isSuccess }
        await { done }
        screen.swipe("Covered Saturday")
        screen.swipe("Weekend stocktake")
        advance(1000)
        await { screen.has("Covered Saturday") && !screen.has("Weekend stocktake") }
        advance(5000)
        await { toil().isEmpty() }
    }

    /** My settings' Holiday Approvees screen, as the admin, with Sam Taylor and Jo Bennett listed. */
    private fun openApprovees(): Pair<MainActivity, View> {
        val activity = openTab("admin@valledor.test", "admin123", MainActivity.NAV_MORE)
        val screen = activity.content()
        activity.presentFragment(ProfileAdminFragment.newInstance(SessionData.user!!))
        await { screen.has("Holiday Approvees") }
        screen.click("Holiday Approvees")
        await { activity.shown() is HolidayApproveeFragment && screen.has("Sam Taylor") && screen.has("Jo Bennett") }
        return activity to screen
    }

    /**
     * Fetches user 3 through the network and waits for the answer.
     */
    private fun sam(): User {
        var sam: User? = null
        Network.profile.get("3") { sam = it.result }
        await { sam != null }
        return sam!!
    }

    private fun toil() = stub().getJSONArray("toil").let { t -> (0 until t.length()).map { t.getJSONObject(it) } }

    private fun users(id: String): JSONObject = stub().getJSONArray("users").let { u -> (0 until u.length()).map { u.getJSONObject(it) }.first { it.getString("id") == id } }

    /**
     * The allowance entry keyed by the current calendar year.
     */
    private fun allowanceOf(id: String): JSONObject = users(id).getJSONObject("allowances").getJSONObject("${LocalDate.now().year}")

    /**
     * JSONArray.join quotes string ids, so the quotes are stripped to give "2,4". An empty array
     * gives "".
     */
    private fun approversOf(id: String): String = users(id).getJSONArray("approvers").join(",").replace("\"", "")
}
