package uk.valledor.nomify.holiday

import android.content.Intent
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.joda.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import uk.valledor.nomify.AppTest
import uk.valledor.nomify.R
import uk.valledor.nomify.activities.MainActivity
import uk.valledor.nomify.fragments.admin.AdminHolidayDetailFragment
import uk.valledor.nomify.fragments.admin.AdminHolidayFragment
import uk.valledor.nomify.fragments.admin.AdminHolidayTypeDetailFragment
import uk.valledor.nomify.fragments.holiday.HolidayPlannerFragment
import uk.valledor.nomify.models.holiday.HolidayDate
import uk.valledor.nomify.models.holiday.HolidayRequest
import uk.valledor.nomify.network.Network

/**
 * Runs the admin leave screens end to end against the stub backend: the planner, approving and
 * declining requests and cancellations, answers that arrive after a screen is left, and adding and
 * editing leave types. Requests are set up by switching to the employee with signInAs, posting
 * through Network.holiday, and then switching back to the admin. Outcomes are checked both on
 * screen and in the JSON the stub stores. The qualifier runs every test on a 411 by 1600 dp
 * screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class HolidayApprovalTest : AppTest() {

    @Test
    fun plannerShowsTheTeamsLeaveAndOpensARequest() {
        val activity = openTab("admin@valledor.test", "admin123", MainActivity.NAV_MORE)
        activity.content().click("Holiday Planner")
        await { activity.content().has("Sam Taylor") }

        // The Pending chip filters the planner, so the row clicked belongs to a pending request.
        chip(activity, "Pending")
        activity.content().click("Sam Taylor")
        await { activity.shown() is AdminHolidayDetailFragment && activity.content().has("Long weekend") }
    }

    @Test
    fun approveAndDeclineRequestsAndCancellations() {
        signIn("admin@valledor.test", "admin123")
        // Each post runs inside the previous one's callback, so the requests are created in order.
        // The cancellation of request 80 is asked last, and done is called only when all three
        // have returned.
        signInAs("employee@valledor.test", "employee123") { done ->
            Network.holiday.getTypes { (types) ->
                val annual = types!!.first { it.name == "Annual leave" }
                // Always the 10th of the month four months ahead, so the day is in the future
                // whatever today is. Wedding takes the day after.
                val day = LocalDate.now().plusMonths(4).withDayOfMonth(10)
                Network.holiday.post(null, HolidayRequest("", "Dentist", null, mutableListOf(HolidayDate.make(day)), annual)) {
                    Network.holiday.post(null, HolidayRequest("", "Wedding", null, mutableListOf(HolidayDate.make(day.plusDays(1))), annual)) {
                        Network.holiday.postCancel("80") { done() }
                    }
                }
            }
        }
        // Switches back to the admin. No work is needed, so done is called at once.
        signInAs("admin@valledor.test", "admin123") { done -> done() }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        onScreen = activity
        val screen = activity.content()

        // A notification's id opens its request
        controller.newIntent(Intent().putExtra("internal_url", "more").putExtra("notification_id", "81"))
        await { activity.shown() is AdminHolidayDetailFragment && screen.has("Long weekend") }
        // The approval must reach the stub as status approved on request 81.
        screen.click("Approve")
        await { holiday("81").getString("status") == "approved" }

        // Once approved, the detail closes and the list shows both new requests.
        await { activity.shown() !is AdminHolidayDetailFragment && screen.has("Dentist") && screen.has("Wedding") }
        screen.click("Dentist")
        await { activity.shown() is AdminHolidayDetailFragment }
        // Decline opens a list of reasons. The reason is found by its text, so the order of
        // reasons does not matter.
        screen.click("Decline")
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { list ->
            list.performItemClick(null, (0 until list.adapter.count).first { list.adapter.getItem(it) == "Not enough cover" }, 0)
        }
        // The chosen reason is stored as the response message of the rejected Dentist request.
        assertEquals("Not enough cover", waitForRequest { it.getString("comment") == "Dentist" && it.getString("status") == "rejected" }.getJSONObject("response").getString("message"))

        await { screen.has("Wedding") }
        screen.click("Wedding")
        await { activity.shown() is AdminHolidayDetailFragment }
        screen.click("Decline")
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { list ->
            list.performItemClick(null, (0 until list.adapter.count).first { list.adapter.getItem(it) == "Custom Reason" }, 0)
        }
        (ShadowDialog.getLatestDialog() as AlertDialog).apply {
            // Custom Reason opens a second dialog, and the typed text is put in its first text
            // field.
            window!!.decorView.all<EditText>().first().setText("Short of staff")
            getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        // The typed text, not a preset reason, becomes the Wedding request's response message.
        assertEquals("Short of staff", waitForRequest { it.getString("comment") == "Wedding" && it.getString("status") == "rejected" }.getJSONObject("response").getString("message"))

        await { activity.shown() !is AdminHolidayDetailFragment }
        chip(activity, "Rejected")
        // The Rejected chip holds both declined requests and not the approved one; Approved holds
        // only Long weekend.
        assertTrue(screen.has("Dentist") && screen.has("Wedding") && !screen.has("Long weekend"))
        chip(activity, "Approved")
        assertTrue(screen.has("Long weekend") && !screen.has("Dentist"))

        chip(activity, "Cancellations")
        screen.click("Family visit")
        await { activity.shown() is AdminHolidayDetailFragment }
        screen.click("Confirm")
        // Confirming a cancellation deletes request 80 from the stub's holidays entirely rather
        // than changing its status.
        await { stub().getJSONArray("holidays").let { hs -> (0 until hs.length()).none { hs.getJSONObject(it).getString("id") == "80" } } }

        // The employee now asks to cancel request 81, which has already been approved.
        signInAs("employee@valledor.test", "employee123") { done -> Network.holiday.postCancel("81") { done() } }
        signInAs("admin@valledor.test", "admin123") { done -> done() }
        await { activity.shown() !is AdminHolidayDetailFragment }
        screen.all<SwipeRefreshLayout>().first().pull()
        // Pulls to refresh and waits for the spinner to stop, so the list is reloaded before the
        // Cancellations chip is read.
        await { !screen.all<SwipeRefreshLayout>().first().isRefreshing }
        chip(activity, "Cancellations")
        await { screen.has("Long weekend") }
        screen.click("Long weekend")
        await { activity.shown() is AdminHolidayDetailFragment }
        screen.click("Reject")
        await { !holiday("81").getBoolean("isCancelled") }
        // Refusing a cancellation clears isCancelled and leaves the request approved.
        assertEquals("approved", holiday("81").getString("status"))
    }

    @Test
    fun answersThatArriveAfterLeavingAScreenDoNotCrash() {
        val activity = openTab("admin@valledor.test", "admin123", MainActivity.NAV_MORE)
        val screen = activity.content()
        // The leave requests and the planner, each left before its list arrives
        for (page in listOf(AdminHolidayFragment.newInstance(), HolidayPlannerFragment.newInstance())) {
            // Each page is opened and popped at once, before its list can arrive. settle then lets
            // the late answer reach a fragment that is already gone.
            activity.open(page)
            activity.supportFragmentManager.popBackStackImmediate()
            settle()
        }
        activity.open(AdminHolidayTypeDetailFragment.newInstance())
        screen.findViewById<EditText>(R.id.editTextName).setText("Jury service")
        activity.findViewById<android.view.View>(R.id.buttonRight).performClick()
        // The new type is saved and the screen is left in the same step. The stub must still
        // record it.
        activity.supportFragmentManager.popBackStackImmediate()
        await { stub().getJSONArray("holidayTypes").toString().contains("Jury service") }
        settle()

        // Approve, decline, confirm and refuse a cancellation, each left before the answer
        signInAs("employee@valledor.test", "employee123") { done ->
            Network.holiday.getTypes { (types) ->
                val day = LocalDate.now().plusMonths(4).withDayOfMonth(10)
                Network.holiday.post(null, HolidayRequest("", "Dentist", null, mutableListOf(HolidayDate.make(day)), types!!.first { it.name == "Annual leave" })) { done() }
            }
        }
        signInAs("admin@valledor.test", "admin123") { done -> done() }
        // Loads a request by id, opens its detail page and waits until the given button shows.
        val detail = { id: String, button: String ->
            var request: HolidayRequest? = null
            Network.holiday.getRequest(id) { request = it.result }
            await { request != null }
            activity.open(AdminHolidayDetailFragment.newInstance(request!!))
            await { screen.has(button) }
        }
        detail("81", "Approve")
        activity.tapAndLeave("Approve")
        // The approval still reaches the stub even though its screen was left straight away.
        await { holiday("81").getString("status") == "approved" }
        settle()

        // The Dentist request's id is not fixed, so it is looked up in the stub by its comment.
        val dentist = waitForRequest { it.getString("comment") == "Dentist" }.getString("id")
        detail(dentist, "Decline")
        screen.click("Decline")
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { list ->
            list.performItemClick(null, (0 until list.adapter.count).first { list.adapter.getItem(it) == "No Reason" }, 0)
        }
        // The page is popped while the decline is in flight, and the stub must still record the
        // rejection.
        activity.supportFragmentManager.popBackStackImmediate()
        await { holiday(dentist).getString("status") == "rejected" }
        settle()

        // Both cancellations are asked in one chain, so 80 is confirmed and 81 refused on requests
        // that are both marked cancelled.
        signInAs("employee@valledor.test", "employee123") { done -> Network.holiday.postCancel("80") { Network.holiday.postCancel("81") { done() } } }
        signInAs("admin@valledor.test", "admin123") { done -> done() }
        detail("80", "Confirm")
        activity.tapAndLeave("Confirm")
        // As in the other test, confirming removes request 80 from the stub.
        await { stub().getJSONArray("holidays").let { hs -> (0 until hs.length()).none { hs.getJSONObject(it).getString("id") == "80" } } }
        settle()
        detail("81", "Reject")
        activity.tapAndLeave("Reject")
        await { !holiday("81").getBoolean("isCancelled") }
        settle()
    }

    @Test
    fun leaveTypesListAddAndEdit() {
        val activity = openTab("admin@valledor.test", "admin123", MainActivity.NAV_MORE)
        val screen = activity.content()
        await { screen.has("Holiday Types") }
        screen.click("Holiday Types")
        await { screen.has("Annual leave") && screen.has("Sick") }

        // This button opens an empty form for a new leave type.
        activity.findViewById<android.view.View>(R.id.buttonRightImage).performClick()
        await { activity.shown() is AdminHolidayTypeDetailFragment }
        screen.findViewById<EditText>(R.id.editTextName).setText("Jury service")
        // The stored type must be non-deductible and active, so this single click clears a box
        // that starts ticked.
        screen.findViewById<android.view.View>(R.id.checkboxDeductible).performClick()
        activity.findViewById<android.view.View>(R.id.buttonRight).performClick()
        // Reads the stub afresh on every call, so each await sees the latest types.
        val types = { stub().getJSONArray("holidayTypes").let { t -> (0 until t.length()).map { t.getJSONObject(it) } } }
        await { types().any { it.getString("name") == "Jury service" && !it.getBoolean("is_deductible") && it.getBoolean("is_active") } }
        await { screen.has("Jury service") }

        screen.click("Sick")
        await { activity.shown() is AdminHolidayTypeDetailFragment }
        screen.findViewById<EditText>(R.id.editTextName).setText("Sick leave")
        // Editing must keep the type's id, which is why request 71 is checked for both the new
        // name and is_admin.
        screen.findViewById<android.view.View>(R.id.checkboxAdmin).performClick()
        activity.findViewById<android.view.View>(R.id.buttonRight).performClick()
        await { types().first { it.getString("id") == "71" }.let { it.getString("name") == "Sick leave" && it.getBoolean("is_admin") } }
        await { screen.has("Sick leave") && screen.has("Jury service") }
    }
}
