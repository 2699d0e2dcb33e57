/*
 * Robolectric tests that drive the leave tab of the main activity against the stub backend, plus
 * the top-level helpers that the holiday tests share. Each test signs in, opens a
 * bottom-navigation tab and acts on views as a user would, then checks either the screen or the
 * stub's JSON state. The helpers find views by their visible text, scrolling shown recycler views
 * to reach rows that are off screen, and page and tap the calendar's day cells. await advances the
 * main looper in 20 ms steps while it polls, and reports the last opened activity, which openTab
 * stores in onScreen. Reflection reaches the swipe-refresh listener, the item touch helper's
 * callback and the activity's permission-result dispatch, which have no public trigger here.
 */
package uk.valledor.nomify.holiday

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.CalendarContract
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.SnackbarContentLayout
import com.sybemex.cosmocalendar.view.CalendarView
import com.sybemex.cosmocalendar.view.customviews.DayTextView
import java.time.Duration
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import uk.valledor.nomify.AppTest
import uk.valledor.nomify.R
import uk.valledor.nomify.StubBackend
import uk.valledor.nomify.activities.MainActivity
import uk.valledor.nomify.fragments.holiday.HolidayFragment
import uk.valledor.nomify.fragments.holiday.HolidayRequestFragment
import uk.valledor.nomify.fragments.holiday.HolidayRequestListFragment
import uk.valledor.nomify.models.holiday.HolidayDate
import uk.valledor.nomify.models.holiday.HolidayRequest
import uk.valledor.nomify.models.holiday.HolidayType
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.views.FilterView
import uk.valledor.nomify.waitFor

/**
 * Every test runs on a 411dp by 1600dp screen configuration.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class HolidayRequestTest : AppTest() {

    /**
     * Tapping a blocked day shows its description instead of selecting it. Booking a full day plus
     * the next morning takes 1.5 from the remaining badge, and the request reaches the stub as
     * pending.
     */
    @Test
    fun requestLeaveOnTheCalendar() {
        val activity = openTab("employee@valledor.test", "employee123", MainActivity.NAV_HOLIDAY)
        val sheet = sheetOf(activity).requireView()
        val calendar = sheet.findViewById<CalendarView>(R.id.calendarView)
        val badge = sheet.findViewById<TextView>(R.id.textViewRemaining)
        // The badge must be loaded before its number is read, and the spinner must hold leave
        // types before one can be chosen.
        await { badge.visibility == View.VISIBLE && sheet.findViewById<Spinner>(R.id.spinnerType).count > 0 }

        // A new JSON snapshot of the stub's first blocked day, whose description must turn up in a
        // snackbar after the tap.
        val blocked = stub().getJSONArray("blockedDays").getJSONObject(0)
        calendar.tap(LocalDate.parse(blocked.getString("day")))
        await { blocked.getString("description") in snacks(activity) }

        val day = LocalDate.now().plusMonths(3).withDayOfMonth(10)
        calendar.show(day)
        // Turns the badge text into a number, e.g. "12½ Days Left" becomes "12.5" and then 12.5f.
        val left = badge.text.toString().removeSuffix(" Days Left").replace("½", ".5").toFloat()
        calendar.tap(day)
        calendar.pick(day.plusDays(1), "Morning Off")
        // The expected text is built the same way in reverse: 12.5 - 1.5 = 11.0 gives "11 Days
        // Left", and 13.0 - 1.5 = 11.5 gives "11½ Days Left".
        assertEquals("${(left - 1.5f).toString().removeSuffix(".0").replace(".5", "½")} Days Left", badge.text.toString())
        sheet.findViewById<Spinner>(R.id.spinnerType).choose("Annual leave")
        sheet.findViewById<EditText>(R.id.editTextDescription).setText("Porto trip")
        sheet.findViewById<View>(R.id.buttonSubmit).performClick()

        // Polls the stub until it holds a holiday with this comment, then checks its user, status
        // and type ids.
        val request = waitForRequest { it.optString("comment") == "Porto trip" }
        assertEquals("3 pending 70", "${request.getString("userId")} ${request.getString("status")} ${request.getString("typeId")}")
        // days() lists each day as "date type", joined with ", ", so this expects a full first day
        // and a morning on the second.
        assertEquals("$day full, ${day.plusDays(1)} morning", days(request))
        await { listView(activity).has("Porto trip") }
    }

    /**
     * A request that the admin books for one of their approvees is stored as already approved,
     * with the admin recorded in bookedById.
     */
    @Test
    fun bookLeaveForAnApproveeFromLeaveRequests() {
        val activity = openTab("admin@valledor.test", "admin123", MainActivity.NAV_MORE)
        activity.content().click("Holiday Requests")
        await { activity.content().has("Long weekend") }
        // The right toolbar image leads to a list of people. Picking one opens the request sheet
        // for that person.
        activity.findViewById<View>(R.id.buttonRightImage).performClick()
        await { activity.content().has("Sam Taylor") }
        activity.content().click("Sam Taylor")
        val sheet = sheetOf(activity).requireView()
        await { sheet.findViewById<Spinner>(R.id.spinnerType).count > 0 && sheet.findViewById<View>(R.id.textViewRemaining).visibility == View.VISIBLE }

        val day = LocalDate.now().plusMonths(3).withDayOfMonth(12)
        sheet.findViewById<CalendarView>(R.id.calendarView).tap(day)
        sheet.findViewById<View>(R.id.buttonSubmit).performClick()

        val request = waitForRequest { days(it) == "$day full" }
        assertEquals("3 2 approved", "${request.getString("userId")} ${request.getString("bookedById")} ${request.getString("status")}")
    }

    /**
     * The filter chips narrow the list by status. Tapping a row pages the calendar to that
     * request's month. A swipe deletes a pending request, but only marks a booked one for
     * cancellation.
     */
    @Test
    fun myRequestsByStatusDeleteCancelAndFindOnTheCalendar() {
        val activity = openTab("employee@valledor.test", "employee123", MainActivity.NAV_HOLIDAY)
        val list = listView(activity)
        await { list.has("Family visit") && list.has("Long weekend") }

        chip(activity, "Booked")
        assertTrue(list.has("Family visit") && !list.has("Long weekend"))
        chip(activity, "Pending")
        assertTrue(!list.has("Family visit") && list.has("Long weekend"))
        chip(activity, "Rejected")
        assertTrue(list.has("Your rejected holiday requests will appear here") && !list.has("Long weekend"))
        chip(activity, "All")

        // The first day of request 80, read from the stub.
        val start = LocalDate.parse(holiday("80").getJSONArray("days").getJSONObject(0).getString("day"))
        val calendar = sheetOf(activity).requireView().findViewById<CalendarView>(R.id.calendarView)
        // Pages two months past that day, so the row click below has to move the calendar back to
        // it.
        calendar.show(start.plusMonths(2))
        list.click("Family visit")
        assertTrue(calendar.has(start.toString("MMMM yyyy")))

        // The row disappears at once. The stub is checked only after the clock has run 5000 ms
        // past the snackbar.
        list.swipe("Long weekend")
        await { "Holiday Request Deleted" in snacks(activity) }
        advance(5000)
        await { stub().getJSONArray("holidays").let { hs -> (0 until hs.length()).none { hs.getJSONObject(it).getString("id") == "81" } } }

        // Swiping a booked request keeps it in the stub with isCancelled set, and its row then
        // reads "Pending cancellation".
        list.swipe("Family visit")
        advance(5000)
        await { holiday("80").getBoolean("isCancelled") }
        assertTrue(list.has("Pending cancellation"))
    }

    @Test
    fun exportApprovedRequestsToTheDeviceCalendar() {
        val activity = openTab("employee@valledor.test", "employee123", MainActivity.NAV_HOLIDAY)
        val list = listView(activity)
        await { list.has("Family visit") }
        val exportButton = list.findViewById<TextView>(R.id.buttonMultiExport)

        // Denies whatever permission request is pending and then revokes calendar access, so the
        // export tap below has to ask for it again.
        answerPermissions(activity, false)
        shadowOf(activity.application).denyPermissions(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR)
        activity.findViewById<View>(R.id.buttonLeftImage).performClick()
        exportButton.clickShown()
        // Grants what the export asked for. The selection bar must still be shown, so that a
        // second tap on export writes the event.
        answerPermissions(activity, true)
        await { list.findViewById<View>(R.id.layoutSelectionBar).isShown }
        exportButton.clickShown()
        await { "Holidays Exported" in snacks(activity) }
        val days = holiday("80").getJSONArray("days").let { d -> (0 until d.length()).map { LocalDate.parse(d.getJSONObject(it).getString("day")) } }
        val event = shadowOf(activity.contentResolver).insertStatements.first().contentValues
        // The event covers both days only when the second day directly follows the first.
        // Otherwise it covers just the first day.
        val end = if (days[1] == days[0].plusDays(1)) days[1] else days[0]
        assertEquals(days[0].toDateTimeAtStartOfDay(DateTimeZone.UTC).millis, event.getAsLong(CalendarContract.Events.DTSTART))
        // DTEND is midnight UTC of the day after the last day. For days on the 3rd and 4th, the
        // end is the start of the 5th.
        assertEquals(end.plusDays(1).toDateTimeAtStartOfDay(DateTimeZone.UTC).millis, event.getAsLong(CalendarContract.Events.DTEND))
        assertEquals("UTC Family visit", "${event.getAsString(CalendarContract.Events.EVENT_TIMEZONE)} ${event.getAsString(CalendarContract.Events.TITLE)}")

        // Nothing approved under the Pending filter: nothing is written, and that is not a success.
        val written = shadowOf(activity.contentResolver).insertStatements.size
        chip(activity, "Pending")
        activity.findViewById<View>(R.id.buttonLeftImage).performClick()
        exportButton.clickShown()
        await { "Holiday Export Failed" in snacks(activity) }
        // No insert statement was added by the failed export.
        assertEquals(written, shadowOf(activity.contentResolver).insertStatements.size)
    }

    /**
     * Each step leaves the tab while an answer is still on its way. The test passes if nothing
     * throws when that answer arrives.
     */
    @Test
    fun answersThatArriveAfterLeavingTheLeaveTabDoNotCrash() {
        val activity = openTab("employee@valledor.test", "employee123", MainActivity.NAV_HOLIDAY)
        val navigation = activity.findViewById<BottomNavigationView>(R.id.navigation)
        val sheet = sheetOf(activity).requireView()
        await { sheet.findViewById<Spinner>(R.id.spinnerType).count > 0 && sheet.findViewById<View>(R.id.textViewRemaining).visibility == View.VISIBLE }

        // A request sent just before going to another tab
        sheet.findViewById<CalendarView>(R.id.calendarView).tap(LocalDate.now().plusMonths(3).withDayOfMonth(10))
        sheet.findViewById<EditText>(R.id.editTextDescription).setText("Porto trip")
        sheet.findViewById<View>(R.id.buttonSubmit).performClick()
        // The tab changes before the looper runs, so the submit's answer is handled after the
        // sheet has gone.
        navigation.selectedItemId = MainActivity.NAV_MORE
        activity.supportFragmentManager.executePendingTransactions()
        waitForRequest { it.optString("comment") == "Porto trip" }
        // One more round trip to the stub, whose answer comes after the one the left fragment was
        // waiting for.
        settle()

        // The tab's own loading (stats for two years, blocked days), left before it answers
        navigation.selectedItemId = MainActivity.NAV_HOLIDAY
        activity.supportFragmentManager.executePendingTransactions()
        navigation.selectedItemId = MainActivity.NAV_MORE
        activity.supportFragmentManager.executePendingTransactions()
        settle()

        // A request refused (its day was booked elsewhere meanwhile), left the same way
        navigation.selectedItemId = MainActivity.NAV_HOLIDAY
        val again = sheetOf(activity).requireView()
        await { again.findViewById<Spinner>(R.id.spinnerType).count > 0 }
        val day = LocalDate.now().plusMonths(3).withDayOfMonth(12)
        again.findViewById<CalendarView>(R.id.calendarView).tap(day)
        // Books the same day for this employee directly through Network, so the app's own submit
        // for that day is refused.
        signInAs("employee@valledor.test", "employee123") { done ->
            Network.holiday.post(null, HolidayRequest("", "Elsewhere", null, mutableListOf(HolidayDate.make(day)), again.findViewById<Spinner>(R.id.spinnerType).selectedItem as HolidayType)) { done() }
        }
        again.findViewById<View>(R.id.buttonSubmit).performClick()
        navigation.selectedItemId = MainActivity.NAV_MORE
        activity.supportFragmentManager.executePendingTransactions()
        settle()
    }

    /**
     * The stats dialog follows the year that the sheet shows. The current year lists a basic 25
     * days plus 1 day in lieu, and the next year has none in lieu.
     */
    @Test
    fun statsDialogPerHolidayYear() {
        val activity = openTab("employee@valledor.test", "employee123", MainActivity.NAV_HOLIDAY)
        val sheet = sheetOf(activity).requireView()
        await { sheet.findViewById<View>(R.id.textViewRemaining).visibility == View.VISIBLE }
        val year = LocalDate.now().year

        sheet.findViewById<View>(R.id.textViewRemaining).performClick()
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.window!!.decorView.has("Your $year Holiday Stats"))
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("Basic 25 Days\n+ 1 Day Time off in Lieu"))

        // Moves the sheet to the next holiday year, which the dialog's title then names.
        sheet.findViewById<View>(R.id.buttonRight).performClick()
        sheet.findViewById<View>(R.id.textViewRemaining).performClick()
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.window!!.decorView.has("Your ${year + 1} Holiday Stats"))
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("+ 0 Days Time off in Lieu"))
    }

    // A refresh redraws the tints from the server's requests, and deleting a request keeps the
    // tint of another request on the same day, so its free half stays the only one on offer.
    @Test
    fun calendarTintsFollowRefreshAndDeletion() {
        val activity = openTab("employee@valledor.test", "employee123", MainActivity.NAV_HOLIDAY)
        val sheet = sheetOf(activity).requireView()
        val calendar = sheet.findViewById<CalendarView>(R.id.calendarView)
        val submit = sheet.findViewById<TextView>(R.id.buttonSubmit)
        val list = listView(activity)
        await { list.has("Long weekend") && sheet.findViewById<Spinner>(R.id.spinnerType).count > 0 }
        // The days of request 81, in stub order.
        val days = holiday("81").getJSONArray("days").let { d -> (0 until d.length()).map { LocalDate.parse(d.getJSONObject(it).getString("day")) } }

        // Its afternoon is all that is left of the second day (its morning is taken)
        calendar.tap(days[1])
        // With the morning taken, only half a day is on offer.
        assertEquals("Request ½ Days Off", submit.text.toString())
        sheet.findViewById<View>(R.id.buttonSubmit).performClick()
        await { list.has("Request for 0.5 days") }
        list.swipe("Request for 0.5 days")
        advance(5000)
        // Once the new request has gone from the stub, two holidays remain. The next tap must
        // still offer only the afternoon.
        await { stub().getJSONArray("holidays").length() == 2 }
        calendar.tap(days[1])
        assertEquals("Request ½ Days Off", submit.text.toString())
        // A second tap on the same day clears the selection again.
        calendar.tap(days[1])

        // Declined elsewhere, its first day is free again after a pull to refresh
        calendar.tap(days[0])
        // The first day is fully taken, so selecting it adds nothing.
        assertEquals("Request 0 Days Off", submit.text.toString())
        // Request 81 is rejected as the admin, and then the session switches back to the employee,
        // so the refresh runs as the employee.
        signInAs("admin@valledor.test", "admin123") { done -> Network.holiday.postReject("81", null) { done() } }
        signInAs("employee@valledor.test", "employee123") { done -> done() }
        list.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).pull()
        // pull() sets isRefreshing itself, so this waits for the app to clear it once the reload
        // ends.
        await { !list.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing }
        calendar.tap(days[0])
        assertEquals("Request 1 Day Off", submit.text.toString())
    }
}

// ---- Driving the screens (shared by the holiday tests)

internal fun AppTest.openTab(email: String, password: String, tab: Int): MainActivity {
    // signIn comes from AppTest. The activity goes through its full setup and is stored in
    // onScreen, so timed-out waits can describe it. The wait ends once the chosen tab's fragment
    // has a view.
    signIn(email, password)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    onScreen = activity
    activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = tab
    await { activity.shown()?.view != null }
    return activity
}

/** Signs in as someone else without resetting the stub, runs [call] and waits for it. */
internal fun signInAs(email: String, password: String, call: (done: () -> Unit) -> Unit) {
    // null means no answer yet, so either true or false ends the wait.
    var signedIn: Boolean? = null
    Network.core.tokenManager.authUser(email, password) { signedIn = it }
    await { signedIn != null }
    var done = false
    call { done = true }
    await { done }
}

/**
 * The fragment now in the main frame, or null.
 */
internal fun MainActivity.shown(): Fragment? = supportFragmentManager.findFragmentById(R.id.fragmentFrame)

/** Opens [fragment] at once, without running the main looper (so no answer is handled meanwhile). */
internal fun MainActivity.open(fragment: Fragment) {
    presentFragment(fragment)
    supportFragmentManager.executePendingTransactions()
}

/** Taps [text] and goes back at once, before the answer to what the tap sent is handled. */
internal fun MainActivity.tapAndLeave(text: String) {
    var view: View = content().find(text) ?: throw AssertionError("no $text")
    // Climbs from the text view to the nearest ancestor that has a click listener.
    while (!view.hasOnClickListeners()) view = view.parent as View
    view.performClick()
    // Pops the back stack synchronously, before the looper can deliver the tap's answer.
    supportFragmentManager.popBackStackImmediate()
}

/** One more round trip to the stub: its answer comes after those the app was already waiting for. */
internal fun settle() {
    var done = false
    Network.holiday.getTypes { done = true }
    await { done }
}

internal fun MainActivity.content(): View = findViewById(R.id.fragmentFrame)

internal fun sheetOf(activity: MainActivity): HolidayRequestFragment {
    // The sheet is a child fragment of HolidayFragment, so this waits until that child exists and
    // has a view.
    await { (activity.shown() as? HolidayFragment)?.childFragmentManager?.fragments?.any { it is HolidayRequestFragment && it.view != null } == true }
    return activity.shown()!!.childFragmentManager.fragments.filterIsInstance<HolidayRequestFragment>().first()
}

internal fun listView(activity: MainActivity): View {
    // Called only for its wait. The list fragment is then taken from the same child manager.
    sheetOf(activity)
    return activity.shown()!!.childFragmentManager.fragments.filterIsInstance<HolidayRequestListFragment>().first().requireView()
}

/**
 * Parses the stub's state on every call. A JSONObject that was read earlier does not show later
 * changes.
 */
internal fun stub(): JSONObject = JSONObject(StubBackend.state())

internal fun holiday(id: String): JSONObject = stub().getJSONArray("holidays").let { hs ->
    (0 until hs.length()).map { hs.getJSONObject(it) }.first { it.getString("id") == id }
}

internal fun waitForRequest(match: (JSONObject) -> Boolean): JSONObject {
    var found: JSONObject? = null
    // Rereads the stub on every poll, and keeps the first holiday that matches.
    await { stub().getJSONArray("holidays").let { hs -> found = (0 until hs.length()).map { hs.getJSONObject(it) }.firstOrNull(match) }; found != null }
    return found!!
}

internal fun days(request: JSONObject): String = request.getJSONArray("days").let { d ->
    (0 until d.length()).joinToString { "${d.getJSONObject(it).getString("day")} ${d.getJSONObject(it).getString("type")}" }
}

/** Waits as [waitFor] does, with the clock running on so views get laid out and drawn. */
internal fun await(done: () -> Boolean) {
    // Snackbars time out and vanish, so every message seen during the wait is collected for the
    // failure report.
    val said = mutableSetOf<String>()
    try {
        waitFor { advance(20); (onScreen as? MainActivity)?.let { said += snacks(it) }; done() }
    } catch (e: IllegalStateException) {
        // Rethrows as an AssertionError that lists those messages and the text of every TextView
        // shown at that moment.
        throw AssertionError("timed out, said $said, showing: " + onScreen?.window?.decorView?.all<TextView>()?.filter { it.isShown }?.map { it.text }, e)
    }
}

/** The activity the last test opened, named when a wait times out. */
internal var onScreen: android.app.Activity? = null

/** Pulls to refresh, as a finger would. */
internal fun SwipeRefreshLayout.pull() {
    // Sets isRefreshing first, as the widget does on a real pull. The private listener is then
    // called by reflection.
    isRefreshing = true
    (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(this) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}

/** Answers the activity's last permission request as the system does once the user has chosen. */
internal fun answerPermissions(activity: Activity, granted: Boolean) {
    // The shadow records the last permission request. Granting at the application level first
    // makes later permission checks agree with the answer.
    val asked = shadowOf(activity).lastRequestedPermission
    if (granted) shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
    val answer = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    // Every requested permission gets the same answer. The intent carries the extras that the
    // platform's Activity reads when it dispatches a permission result.
    val data = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(asked.requestedPermissions.size) { answer })
    Activity::class.java.getDeclaredMethod("dispatchRequestPermissionsResult", Int::class.java, Intent::class.java)
        .apply { isAccessible = true }.invoke(activity, asked.requestCode, data)
    advance(20)
}

/** Runs the main looper's clock on, e.g. past a snackbar's timeout. */
internal fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/**
 * This view and then all of its descendants, depth first.
 */
internal fun View.views(): List<View> = listOf(this) + (if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).views() } else emptyList())

internal inline fun <reified T : View> View.all(): List<T> = views().filterIsInstance<T>()

/** The shown text view with [text], scrolling the lists to it when it is off screen. */
internal fun View.find(text: String): TextView? {
    // Only a shown TextView whose text matches exactly counts.
    val shown = { all<TextView>().firstOrNull { it.isShown && it.text.toString() == text } }
    shown()?.let { return it }
    // Scrolls each shown list one position at a time, running 20 ms each time so the row is bound,
    // and checks again. A list of 30 items can take 30 steps.
    for (list in all<RecyclerView>().filter { it.isShown }) {
        for (i in 0 until (list.adapter?.itemCount ?: 0)) {
            list.scrollToPosition(i)
            advance(20)
            shown()?.let { return it }
        }
    }
    return null
}

internal fun View.has(text: String): Boolean = find(text) != null

/** Clicks the shown text, or the nearest view around it that listens for clicks. */
internal fun View.click(text: String) {
    var view: View = find(text) ?: throw AssertionError("no $text")
    // Climbs to the nearest ancestor that listens for clicks, because rows often handle the click
    // rather than the text.
    while (!view.hasOnClickListeners()) view = view.parent as View
    view.performClick()
    advance(20)
}

internal fun View.clickShown() {
    assertTrue("not shown", isShown)
    performClick()
    advance(20)
}

/** Swipes the list row showing [text], as a finger would, through the list's own swipe handler. */
internal fun View.swipe(text: String) {
    val shown = find(text) ?: throw AssertionError("no $text")
    // The list holding the found text, and the row's view holder in it.
    val recycler = all<RecyclerView>().first { list -> shown in list.all<TextView>() }
    val row = recycler.findContainingViewHolder(shown)!!
    // Uses the last ItemTouchHelper attached as a decoration, and reads its private callback.
    val helper = (0 until recycler.itemDecorationCount).map { recycler.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().last()
    val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
    // The row counts as swipeable only if both its movement flags and its swipe directions are
    // non-zero.
    assertTrue("cannot swipe $text", callback.getMovementFlags(recycler, row) != 0 && (callback as ItemTouchHelper.SimpleCallback).getSwipeDirs(recycler, row) != 0)
    // Calls the swipe handler directly for a leftward swipe, without any touch events.
    callback.onSwiped(row, ItemTouchHelper.LEFT)
    advance(20)
}

internal fun snacks(activity: MainActivity): List<String> =
    activity.window.decorView.all<SnackbarContentLayout>().map { it.messageView.text.toString() }

/** Taps the filter chip whose name ends with [name] ("2 Booked" for "Booked"). */
internal fun chip(activity: MainActivity, name: String) {
    val chips = activity.content().all<FilterView>().first { it.isShown }
    // "2 Booked" matches "Booked", but "Unbooked" does not, because a space is needed before the
    // name.
    val chip = chips.all<TextView>().first { it.text.toString().let { t -> t == name || t.endsWith(" $name") } }
    chips.click(chip.text.toString())
}

internal fun Spinner.choose(name: String) {
    // Selects the first type with this name. first() throws if there is none.
    setSelection((0 until count).first { (getItemAtPosition(it) as HolidayType).name == name })
}

/** Pages the calendar to the month of [date] with its arrows. */
internal fun CalendarView.show(date: LocalDate) {
    // Reads the month from the first TextView that parses as "MMMM yyyy", and clicks an arrow
    // toward the target. It returns once the month is shown, or after 48 clicks.
    val format = DateTimeFormat.forPattern("MMMM yyyy")
    repeat(48) {
        val title = all<TextView>().first { runCatching { format.parseLocalDate(it.text.toString()) }.isSuccess }
        val shown = format.parseLocalDate(title.text.toString())
        if (shown == date.withDayOfMonth(1)) return
        click(if (shown < date) "›" else "‹")
    }
}

internal fun CalendarView.cell(date: LocalDate): DayTextView {
    show(date)
    // Only cells inside a visible parent count, so a cell with the same number whose parent is
    // hidden is passed over.
    return all<DayTextView>().first { (it.parent as View).visibility == View.VISIBLE && it.text.toString() == "${date.dayOfMonth}" }
}

internal fun CalendarView.tap(date: LocalDate) {
    cell(date).performClick()
    advance(20)
}

/** Long-presses a day and picks [option] from its menu. */
internal fun CalendarView.pick(date: LocalDate, option: String) {
    // A long press opens the day's popup menu. The chosen item goes straight to the menu's click
    // listener.
    cell(date).performLongClick()
    val menu = ShadowPopupMenu.getLatestPopupMenu()
    val item = (0 until menu.menu.size()).map { menu.menu.getItem(it) }.first { it.title == option }
    shadowOf(menu).onMenuItemClickListener.onMenuItemClick(item)
}
