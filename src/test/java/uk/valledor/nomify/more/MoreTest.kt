/*
 * Drives the More tab of MainActivity under Robolectric. It checks that the rows follow the
 * signed-in role and open the right screens, and that the documents, calendar export, privacy,
 * problem report and web screens act on the stub backend. The top-level helpers hold no state of
 * their own: openMore or moreTab starts the activity, tapRow finds a row's index in the
 * MoreAdapter items and clicks its bound holder, and back or leave unwinds to the More list. Rows
 * are only bound once laidOut has measured the list, so list, moreRows, texts and tapRow all pass
 * through it before they look up view holders.
 */
package uk.valledor.nomify.more

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.valledor.nomify.AppTest
import uk.valledor.nomify.R
import uk.valledor.nomify.StubBackend
import uk.valledor.nomify.activities.MainActivity
import uk.valledor.nomify.activities.ProfileActivity
import uk.valledor.nomify.adapters.MoreAdapter
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.fragments.PeopleFragment
import uk.valledor.nomify.fragments.admin.AdminAwardsFragment
import uk.valledor.nomify.fragments.admin.AdminDepartmentsFragment
import uk.valledor.nomify.fragments.admin.AdminHolidayFragment
import uk.valledor.nomify.fragments.admin.AdminHolidayTypesFragment
import uk.valledor.nomify.fragments.admin.AdminNominationSettingsFragment
import uk.valledor.nomify.fragments.admin.AdminRewardsFragment
import uk.valledor.nomify.fragments.admin.AppSettingsFragment
import uk.valledor.nomify.fragments.admin.CompanySettingsFragment
import uk.valledor.nomify.fragments.holiday.HolidayPlannerFragment
import uk.valledor.nomify.fragments.home.NotificationFragment
import uk.valledor.nomify.fragments.more.CalendarExportFragment
import uk.valledor.nomify.fragments.more.DataImportFragment
import uk.valledor.nomify.fragments.more.DocumentsFragment
import uk.valledor.nomify.fragments.more.EmployeeAccessFragment
import uk.valledor.nomify.fragments.more.LocationsFragment
import uk.valledor.nomify.fragments.more.MoreFragment
import uk.valledor.nomify.fragments.more.PrivacyFragment
import uk.valledor.nomify.fragments.more.ProblemFragment
import uk.valledor.nomify.fragments.more.RewardsFragment
import uk.valledor.nomify.fragments.more.WebFragment
import uk.valledor.nomify.models.internal.Link
import uk.valledor.nomify.models.internal.MoreItem
import uk.valledor.nomify.models.internal.MoreRow
import uk.valledor.nomify.waitFor

// Shared by the tests of the More menu's screens: open the app on the More tab, tap rows and bar
// buttons, and read what the screen and its snackbars show.

fun MainActivity.shown(): Fragment? = supportFragmentManager.findFragmentById(R.id.fragmentFrame)

/** Signs in, starts MainActivity and opens the More tab. */
fun openMore(test: AppTest, email: String = "admin@valledor.test", password: String = "admin123"): MainActivity {
    // The default account is the one that sees every admin row, which the first test relies on;
    // sign-in must finish before moreTab starts the activity.
    test.signIn(email, password)
    return moreTab()
}

/** Starts MainActivity (with what is cached) and opens the More tab. */
fun moreTab(): MainActivity {
    // setup() takes the activity through create, start and resume, so its views and the bottom
    // navigation exist before a tab is chosen.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Setting selectedItemId runs the navigation's selection handling as a tap would, and that is
    // what puts the More screen into the frame.
    activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = MainActivity.NAV_MORE
    // The fragment change does not happen at once, so the wait needs both the type and a created
    // view; callers go straight on to look for the list inside it.
    waitFor { activity.shown() is MoreFragment && activity.shown()?.view != null }
    return activity
}

/** Lays the list out tall enough that every row is bound. */
fun laidOut(list: RecyclerView): RecyclerView = list.apply {
    // Both specs are EXACTLY, so the list is 1080 by 20000 pixels whatever its layout params say;
    // the tall height lets rows far below the first screenful be bound too.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
    // Laying out is what makes the RecyclerView create and bind holders;
    // findViewHolderForAdapterPosition gives null for a row that was never laid out.
    layout(0, 0, 1080, 20000)
}

/**
 * Each screen here is expected to keep its list under R.id.recyclerView; requireView throws if the
 * fragment has no view yet.
 */
fun Fragment.list(): RecyclerView = laidOut(requireView().findViewById(R.id.recyclerView))

/**
 * Reads the adapter's items rather than the views, so an index into this list is an adapter
 * position for findViewHolderForAdapterPosition.
 */
fun moreRows(activity: MainActivity): List<MoreItem> = ((activity.shown() as MoreFragment).list().adapter as MoreAdapter).items

/** Taps the More row [item] and waits for the screen it presents. */
fun <T : Fragment> tapRow(activity: MainActivity, item: MoreItem): T {
    // The More screen is kept so the wait below can tell it apart from the screen the row
    // presents.
    val more = activity.shown() as MoreFragment
    val list = more.list()
    // indexOf gives -1 for an item not in the list; the holder is then null and the !! fails the
    // test at this step.
    list.findViewHolderForAdapterPosition(moreRows(activity).indexOf(item))!!.itemView.performClick()
    // !== compares identity, so the wait ends only once a different fragment, with its view
    // created, is in the frame.
    waitFor { activity.shown() !== more && activity.shown()?.view != null }
    // The cast to T is unchecked because of erasure, so a wrong screen type only fails where the
    // caller first uses the result as T.
    @Suppress("UNCHECKED_CAST") return activity.shown() as T
}

/**
 * Only BaseFragment screens have a customBar; its left and right buttons are what the web, privacy
 * and problem tests press.
 */
fun bar(fragment: Fragment) = (fragment as BaseFragment).customBar!!

/** Runs the main looper for [ms] of its clock (snackbar timeouts, animations). */
fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))

/** The texts of the snackbars shown in [activity]. */
fun snacks(activity: MainActivity): List<String> {
    // Walks the view tree depth-first and collects the text of each TextView carrying the
    // snackbar_text id, in tree order; an empty list means no snackbar is attached.
    fun walk(v: View): List<String> = when {
        v.id == R.id.snackbar_text && v is TextView -> listOf(v.text.toString())
        v is android.view.ViewGroup -> (0 until v.childCount).flatMap { walk(v.getChildAt(it)) }
        else -> emptyList()
    }
    // The decor view is the root of the window, so a snackbar attached anywhere in the activity's
    // window is found.
    return walk(activity.window.decorView)
}

/** Swipes row [position] of [list] as its ItemTouchHelper would on a fling. */
fun swipe(list: RecyclerView, position: Int) {
    // ItemTouchHelper attaches itself to the list as an item decoration, so it is found there;
    // single() fails if the list has none or more than one.
    val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
    // mCallback is a private field, so reflection reads it; calling onSwiped directly skips the
    // gesture and its animation.
    val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
    // The holder must already be bound, so the list should have been laid out before this is
    // called.
    callback.onSwiped(list.findViewHolderForAdapterPosition(position)!!, ItemTouchHelper.LEFT)
}

/** The texts shown under [view] (a list is laid out first, so its rows are bound). */
fun texts(view: View): List<String> {
    // A view that is not VISIBLE prunes its whole subtree, so text under a hidden parent is never
    // reported.
    fun walk(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        // Empty or whitespace-only text is dropped; EditText is a TextView, so field contents are
        // reported too.
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is android.view.ViewGroup -> (0 until v.childCount).flatMap { walk(v.getChildAt(it)) }
        else -> emptyList()
    }
    // Only a RecyclerView passed in directly is laid out first; a list nested deeper in the view
    // is read as it stands.
    return walk(if (view is RecyclerView) laidOut(view) else view)
}

/** The stub backend's store. */
fun stub(): org.json.JSONObject = org.json.JSONObject(StubBackend.state())

/**
 * Turns the named JSON array of the store into a list of its objects; getJSONArray throws if the
 * table key is missing.
 */
fun org.json.JSONObject.rows(table: String): List<org.json.JSONObject> = getJSONArray(table).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

/**
 * Returns to the More list and waits for its view, so the next tapRow finds a bound list.
 */
fun back(activity: MainActivity) {
    activity.unwindFragment()
    waitFor { activity.shown() is MoreFragment && activity.shown()?.view != null }
}

/** Leaves the shown screen as its back button does, at once, so a reply still on its way is handled after. */
fun leave(activity: MainActivity) {
    activity.unwindFragment()
    // Unlike back, nothing waits here: executePendingTransactions commits the removal at once and
    // leaves the looper unrun, so queued replies are still pending when this returns.
    activity.supportFragmentManager.executePendingTransactions()
}

/**
 * Each test runs on an AppTest, whose signIn and signedOut calls switch the account whose session
 * the screens read.
 */
@RunWith(RobolectricTestRunner::class)
class MoreTest : AppTest() {
    /**
     * Rows the admin must see and the employee must not; the first test checks both sides against
     * this list.
     */
    private val adminOnly = listOf(MoreRow.ADMIN_HOLIDAY, MoreRow.ADMIN_DEPARTMENTS, MoreRow.ADMIN_NOMINATIONS, MoreRow.ADMIN_AWARDS,
        MoreRow.ADMIN_REWARDS, MoreRow.APP_SETTINGS, MoreRow.COMPANY_SETTINGS, MoreRow.EMPLOYEE_ACCESS, MoreRow.DATA_IMPORTS)

    @Test
    fun moreRowsFollowConfigAndRoleAndEachOpensItsScreen() {
        val employee = moreRows(openMore(this, "employee@valledor.test", "employee123"))
        assertTrue(employee.containsAll(listOf(MoreRow.PROFILE, MoreRow.DOCUMENTS, MoreRow.REPORT_PROBLEM, MoreRow.PRIVACY, MoreRow.LOGOUT)))
        assertTrue(adminOnly.none { it in employee })
        // The expected titles are in list order, so an extra, missing or reordered link fails the
        // equality.
        assertEquals(listOf("Staff handbook", "Holiday policy", "Help Centre", "Privacy"), employee.filterIsInstance<Link>().map { it.title })

        // Signing out first lets the admin's session replace the employee's before the second
        // openMore.
        signedOut()
        val activity = openMore(this)
        val rows = moreRows(activity)
        assertTrue(rows.containsAll(adminOnly))
        // Maps each row to the class of the screen it should present; tapRow returns whatever is
        // shown, and isInstance checks it.
        val screens = mapOf(
            MoreRow.NOTIFICATIONS to NotificationFragment::class, MoreRow.DOCUMENTS to DocumentsFragment::class,
            MoreRow.REWARDS to RewardsFragment::class, MoreRow.ADMIN_HOLIDAY to AdminHolidayFragment::class,
            MoreRow.TOIL to PeopleFragment::class, MoreRow.CALENDAR_EXPORTS to CalendarExportFragment::class,
            MoreRow.HOLIDAY_PLANNER to HolidayPlannerFragment::class, MoreRow.ADMIN_DEPARTMENTS to AdminDepartmentsFragment::class,
            MoreRow.ADMIN_NOMINATIONS to AdminNominationSettingsFragment::class, MoreRow.ADMIN_AWARDS to AdminAwardsFragment::class,
            MoreRow.ADMIN_REWARDS to AdminRewardsFragment::class, MoreRow.ADMIN_LOCATIONS to LocationsFragment::class,
            MoreRow.APP_SETTINGS to AppSettingsFragment::class, MoreRow.COMPANY_SETTINGS to CompanySettingsFragment::class,
            MoreRow.EMPLOYEE_ACCESS to EmployeeAccessFragment::class, MoreRow.DATA_IMPORTS to DataImportFragment::class,
            MoreRow.HOLIDAY_TYPES to AdminHolidayTypesFragment::class, MoreRow.REPORT_PROBLEM to ProblemFragment::class,
            MoreRow.PRIVACY to PrivacyFragment::class,
        )
        // back after each tap matters because tapRow looks rows up in the shown MoreFragment,
        // which must be on screen again.
        for ((row, type) in screens) {
            assertTrue("$row", type.isInstance(tapRow(activity, row)))
            back(activity)
        }
        for (link in rows.filterIsInstance<Link>()) {
            // For each Link row, the web view must be loading exactly that link's URL.
            assertEquals(link.link, tapRow<WebFragment>(activity, link).requireView().findViewById<WebView>(R.id.webView).url)
            back(activity)
        }
        val more = activity.shown() as MoreFragment
        // Profile starts an activity rather than a fragment, so it is clicked directly and checked
        // through the next started intent; tapRow would wait forever for a fragment change.
        more.list().findViewHolderForAdapterPosition(rows.indexOf(MoreRow.PROFILE))!!.itemView.performClick()
        assertEquals(ProfileActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun webViewGoesBackAndForwardAndExits() {
        val activity = openMore(this)
        val web = tapRow<WebFragment>(activity, moreRows(activity).first { it is Link && it.title == "Help Centre" })
        val webView = web.requireView().findViewById<WebView>(R.id.webView)
        val bar = bar(web)
        // At first the bar's back button is enabled while the web history buttons are not, since
        // there is no history yet.
        assertTrue(activity.findViewById<View>(R.id.buttonBack).isEnabled)
        assertFalse(bar.buttonLeftImage!!.isEnabled)
        assertFalse(bar.buttonRightImage!!.isEnabled)

        val shadow = shadowOf(webView)
        // Robolectric's shadow keeps a fake history; two entries give a page to go back to, and
        // onPageFinished is called by hand so the screen recomputes its button states.
        shadow.pushEntryToHistory(webView.url)
        shadow.pushEntryToHistory("https://help.valledor.example/leave")
        shadow.webViewClient.onPageFinished(webView, webView.url)
        assertTrue(bar.buttonLeftImage!!.isEnabled)
        // Going back lands on the first entry, and running the page-finished callback again should
        // then enable forward.
        bar.buttonLeftImage!!.performClick()
        assertEquals("https://help.valledor.example/", webView.url)
        shadow.webViewClient.onPageFinished(webView, webView.url)
        assertTrue(bar.buttonRightImage!!.isEnabled)
        bar.buttonRightImage!!.performClick()
        assertEquals("https://help.valledor.example/leave", webView.url)

        // The activity's back button leaves the web screen even though its history could still go
        // back.
        activity.findViewById<View>(R.id.buttonBack).performClick()
        waitFor { activity.shown() is MoreFragment }
    }

    @Test
    fun documentsListAndOpen() {
        val activity = openMore(this)
        val documents = tapRow<DocumentsFragment>(activity, MoreRow.DOCUMENTS)
        // The list fills when the backend answers, so the test waits for both documents before
        // reading the texts.
        waitFor { documents.items.size == 2 }
        assertTrue(texts(documents.list()).containsAll(listOf("Staff handbook.pdf", "Holiday policy.pdf")))

        documents.list().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        var opened: Intent? = null
        // nextStartedActivity gives one queued intent per call and null when none is left, so the
        // sequence drains them looking for a VIEW intent; the wait retries while the file is still
        // being fetched.
        waitFor { opened = generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }; opened != null }
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        assertEquals("uk.valledor.nomify.fileprovider", opened!!.data!!.authority)
        val file = File(activity.filesDir, "${documents.items[0].id}.pdf")
        // The URI path must end in the name of the file saved as id.pdf in filesDir, and that file
        // must start with the PDF header.
        assertTrue(opened!!.data!!.path!!.endsWith(file.name) && file.readText().startsWith("%PDF"))
    }

    @Test
    fun calendarExportLinksListAndCopy() {
        val activity = openMore(this)
        val exports = tapRow<CalendarExportFragment>(activity, MoreRow.CALENDAR_EXPORTS)
        // Five export links are expected, in this fixed order.
        waitFor { exports.items.size == 5 }
        assertEquals(listOf("My leave", "My team's leave", "Company leave", "Events I'm going to", "All events"), exports.items.map { it.name })

        // Tapping the third row copies its link to the clipboard and confirms it with a snackbar.
        exports.list().findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        val clip = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(exports.items[2].link, clip.getItemAt(0).text.toString())
        waitFor { snacks(activity).contains("iCalendar Link Copied to Clipboard") }

        // A new More presents a new screen, which the cached links answer before its view exists.
        val again = tapRow<CalendarExportFragment>(moreTab(), MoreRow.CALENDAR_EXPORTS)
        // The lists compare by value and in order, so the cached answer must match the first fetch
        // exactly.
        assertEquals(exports.items.map { it.link }, again.items.map { it.link })
    }

    @Test
    fun privacySettingsAreSaved() {
        // The employee account is used here; its stars switch starts checked.
        val activity = openMore(this, "employee@valledor.test", "employee123")
        val privacy = tapRow<PrivacyFragment>(activity, MoreRow.PRIVACY)
        val view = privacy.requireView()
        assertTrue(view.findViewById<Switch>(R.id.switchStars).isChecked)
        view.findViewById<Switch>(R.id.switchEmail).isChecked = false
        // Turning stars off is stored as onlyme true, which is the inverse of the switch, as the
        // assertions below expect.
        view.findViewById<Switch>(R.id.switchStars).isChecked = false
        // The bar's right button saves the switches.
        bar(privacy).buttonRight!!.performClick()
        waitFor { snacks(activity).contains("Privacy Settings Updated") }

        // The saved values are applied to Config.standard as well as sent to the stub.
        assertFalse(Config.standard.notifications.permissions.email)
        assertTrue(Config.standard.stars.permissions.onlyme)
        val saved = stub().rows("users").first { it.getString("email") == "employee@valledor.test" }.getJSONObject("privacy")
        // The user's stored privacy object must hold exactly these two dotted keys with these
        // values.
        assertEquals("""{"notifications.permissions.email":false,"stars.permissions.onlyme":true}""", saved.toString())
    }

    @Test
    fun problemReportIsSentToSupport() {
        val activity = openMore(this, "employee@valledor.test", "employee123")
        val problem = tapRow<ProblemFragment>(activity, MoreRow.REPORT_PROBLEM)
        val details = problem.requireView().findViewById<EditText>(R.id.editTextDetails)
        // A short description is refused with a snackbar; the later single() shows this attempt
        // stored nothing.
        details.setText("It crashes")
        bar(problem).buttonRight!!.performClick()
        waitFor { snacks(activity).contains("Please tell us about your problem in detail.") }

        details.setText("The planner crashes when I scroll to next year.")
        bar(problem).buttonRight!!.performClick()
        // A cleared field marks a successful send, and the confirmation names the signed-in user's
        // email.
        waitFor { details.text.isEmpty() }
        waitFor { snacks(activity).any { it.endsWith("contact you at employee@valledor.test") } }
        // The stored content ends with the app version, a separator and the details as typed.
        assertTrue(stub().rows("support").single().getString("content").endsWith("App Version: 1.3.2(25) -- The planner crashes when I scroll to next year."))
    }

    @Test
    fun repliesThatArriveAfterLeavingTheScreenDoNotCrash() {
        val activity = openMore(this, "employee@valledor.test", "employee123")
        val problem = tapRow<ProblemFragment>(activity, MoreRow.REPORT_PROBLEM)
        problem.requireView().findViewById<EditText>(R.id.editTextDetails).setText("The planner crashes when I scroll to next year.")
        bar(problem).buttonRight!!.performClick()
        leave(activity)
        // The report still reaches the stub after its screen has gone.
        waitFor { stub().rows("support").size == 1 }

        val privacy = tapRow<PrivacyFragment>(activity, MoreRow.PRIVACY)
        privacy.requireView().findViewById<Switch>(R.id.switchEmail).isChecked = false
        bar(privacy).buttonRight!!.performClick()
        leave(activity)
        // The setting is still applied to Config after the privacy screen has gone.
        waitFor { !Config.standard.notifications.permissions.email }

        // Log out, then open another row before the answer comes
        val rows = (activity.shown() as MoreFragment).list()
        // Both rows are clicked before the looper runs, so the problem screen is presented while
        // the logout is still in progress.
        rows.findViewHolderForAdapterPosition(moreRows(activity).indexOf(MoreRow.LOGOUT))!!.itemView.performClick()
        rows.findViewHolderForAdapterPosition(moreRows(activity).indexOf(MoreRow.REPORT_PROBLEM))!!.itemView.performClick()
        activity.supportFragmentManager.executePendingTransactions()
        // Logout still ends with the activity finishing, with the other screen opened on top of
        // it.
        waitFor { activity.isFinishing }
    }
}
