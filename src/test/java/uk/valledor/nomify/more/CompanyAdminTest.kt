/*
 * Robolectric tests of the admin screens reached from MainActivity's More tab: app and company
 * settings, locations, employee access domains, departments and data imports. Tests open More, tap
 * a row, fill fields and press the screen's custom bar buttons. They then check the stub state,
 * the shared Config and SessionData, or the screen's items. Several tests leave a screen before
 * its reply, or change rows elsewhere mid-delete, so that late or refused replies must still land
 * correctly. Delayed swipe deletes are timed through advance.
 */
package uk.valledor.nomify.more

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import androidx.appcompat.view.ContextThemeWrapper
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import uk.valledor.nomify.AppTest
import uk.valledor.nomify.R
import uk.valledor.nomify.activities.MainActivity
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.fragments.admin.AdminDepartmentDetailFragment
import uk.valledor.nomify.fragments.admin.AdminDepartmentsFragment
import uk.valledor.nomify.fragments.admin.AppSettingsFragment
import uk.valledor.nomify.fragments.admin.CompanySettingsFragment
import uk.valledor.nomify.fragments.more.DataImportFragment
import uk.valledor.nomify.fragments.more.EmployeeAccessDetailFragment
import uk.valledor.nomify.fragments.more.EmployeeAccessFragment
import uk.valledor.nomify.fragments.more.LocationEditFragment
import uk.valledor.nomify.fragments.more.LocationsFragment
import uk.valledor.nomify.fragments.more.MoreFragment
import uk.valledor.nomify.models.internal.MoreItem
import uk.valledor.nomify.models.internal.MoreRow
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.network.SessionData
import uk.valledor.nomify.utilities.ImportDocumentManager
import uk.valledor.nomify.views.DocumentButton
import uk.valledor.nomify.waitFor
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CompanyAdminTest : AppTest() {
    private inline fun <reified T> next(activity: MainActivity): T {
        // Both checks are needed, because a fragment can be shown before its view has been
        // created.
        waitFor { activity.shown() is T && activity.shown()?.view != null }
        return activity.shown() as T
    }

    /** Answers the picker the screen just started with [file], as the chosen content. */
    private fun pick(activity: MainActivity, file: File) {
        // Unlike a waiting pick, this takes the last started picker at once, so it must come
        // straight after the tap that starts it; with no picker started, started is null and
        // reading intent throws.
        val started = shadowOf(activity).nextStartedActivityForResult
        // Uri.fromFile gives a file URI that the screen reads as the chosen content.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** Taps the More row [item] and leaves its screen as soon as it shows, before its list is answered. */
    private fun <T> openAndLeave(activity: MainActivity, item: MoreItem): T {
        (activity.shown() as MoreFragment).list().findViewHolderForAdapterPosition(moreRows(activity).indexOf(item))!!.itemView.performClick()
        // Runs the row's transaction now, so that shown() returns the new screen and it can be
        // left before its list reply.
        activity.supportFragmentManager.executePendingTransactions()
        // T is erased, so a wrong type only fails later, where the caller uses the screen.
        @Suppress("UNCHECKED_CAST") val screen = activity.shown() as T
        // The returned fragment has been left; callers then wait on its items to see the reply
        // still applied to it.
        leave(activity)
        return screen
    }

    /**
     * Each settings screen is saved or loaded and then left before the reply, and the shared state
     * or the left fragment's items must still change.
     */
    @Test
    fun repliesThatArriveAfterLeavingTheSettingsScreensDoNotCrash() {
        val activity = openMore(this)
        val settings = tapRow<AppSettingsFragment>(activity, MoreRow.APP_SETTINGS)
        settings.requireView().findViewById<Switch>(R.id.switchPeople).isChecked = false
        bar(settings).buttonRight!!.performClick()
        leave(activity)
        // The switch was saved and the screen left, so only the late reply can turn the people
        // feature off in Config.
        waitFor { !Config.standard.people.isActive }

        val company = openAndLeave<CompanySettingsFragment>(activity, MoreRow.COMPANY_SETTINGS)
        // The theme list reaches the fragment after it was left.
        waitFor { company.themes.size == 3 }
        val form = tapRow<CompanySettingsFragment>(activity, MoreRow.COMPANY_SETTINGS).requireView()
        waitFor { form.findViewById<Spinner>(R.id.spinnerTheme).count == 3 }
        form.findViewById<EditText>(R.id.editTextTitle).setText("Valledor Group")
        // The save is pressed through the bar of the first, left fragment, while the name was
        // typed into the screen just opened.
        bar(company).buttonRight!!.performClick()
        leave(activity)
        waitFor { SessionData.company?.name == "Valledor Group" }

        val access = openAndLeave<EmployeeAccessFragment>(activity, MoreRow.EMPLOYEE_ACCESS)
        // The left screen still gets its list: the one seeded domain.
        waitFor { access.items.size == 1 }
        bar(tapRow<EmployeeAccessFragment>(activity, MoreRow.EMPLOYEE_ACCESS)).buttonRightImage!!.performClick()
        val detail = next<EmployeeAccessDetailFragment>(activity)
        detail.requireView().findViewById<EditText>(R.id.editTextDomain).setText("valledor.example")
        bar(detail).buttonRight!!.performClick()
        leave(activity)
        // The list of the screen left earlier grows to two once the added domain's reply arrives.
        waitFor { access.items.size == 2 }
        back(activity)

        val departments = tapRow<AdminDepartmentsFragment>(activity, MoreRow.ADMIN_DEPARTMENTS)
        bar(departments).buttonRightImage!!.performClick()
        val department = next<AdminDepartmentDetailFragment>(activity)
        department.requireView().findViewById<EditText>(R.id.editTextName).setText("Finance")
        bar(department).buttonRight!!.performClick()
        leave(activity)
        waitFor { departments.items.any { it.name == "Finance" } }
        back(activity)

        // The same check for locations: the list reply arrives after the screen has gone.
        val listed = openAndLeave<LocationsFragment>(activity, MoreRow.ADMIN_LOCATIONS)
        waitFor { listed.items.size == 2 }
        val locations = tapRow<LocationsFragment>(activity, MoreRow.ADMIN_LOCATIONS)
        bar(locations).buttonRightImage!!.performClick()
        val add = next<LocationEditFragment>(activity)
        listOf(R.id.editTextName to "Leeds", R.id.editTextAddress to "3 Park Row", R.id.editTextPostcode to "LS1 5HD")
            .forEach { (id, text) -> add.requireView().findViewById<EditText>(id).setText(text) }
        bar(add).buttonRight!!.performClick()
        leave(activity)
        // The add is saved and the screen left, and the Leeds row must still reach the locations
        // list.
        waitFor { locations.items.any { it.name == "Leeds" } }
    }

    /**
     * Turning a feature off is saved to the stub config, and a new MainActivity drops its tab. The
     * holiday switch is then turned off and on again, and its More rows and planner tab must
     * follow each time.
     */
    @Test
    fun appSettingsTurnAFeatureOffAndTheTabsFollow() {
        val activity = openMore(this)
        val settings = tapRow<AppSettingsFragment>(activity, MoreRow.APP_SETTINGS)
        val people = settings.requireView().findViewById<Switch>(R.id.switchPeople)
        assertTrue(people.isChecked)
        people.isChecked = false
        bar(settings).buttonRight!!.performClick()
        waitFor { snacks(activity).any { it.startsWith("Settings saved.") } }
        // The stub stores the config with snake_case keys, read back here as people.is_active.
        assertFalse(stub().getJSONObject("config").getJSONObject("people").getBoolean("is_active"))

        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = restarted.findViewById<BottomNavigationView>(R.id.navigation).menu
        // Only item ids below NAV_HOLIDAY_PLANNER are compared, so with people off the tabs left
        // are home, nominations and holiday.
        assertEquals(listOf(MainActivity.NAV_HOME, MainActivity.NAV_NOMINATIONS, MainActivity.NAV_HOLIDAY),
            (0 until tabs.size()).map { tabs.getItem(it).itemId }.filter { it < MainActivity.NAV_HOLIDAY_PLANNER })

        // Holiday off: the config as served has its planner, TOIL and admin menu off too; on again brings them back
        val holidayRows = listOf(MoreRow.ADMIN_HOLIDAY, MoreRow.TOIL, MoreRow.HOLIDAY_PLANNER)
        // Off runs first and then on, so the second pass checks that the rows and the tab come
        // back.
        for (on in listOf(false, true)) {
            val holiday = tapRow<AppSettingsFragment>(moreTab(), MoreRow.APP_SETTINGS)
            holiday.requireView().findViewById<Switch>(R.id.switchHoliday).isChecked = on
            bar(holiday).buttonRight!!.performClick()
            waitFor { Config.standard.holiday.isActive == on }
            var loaded = false
            // The More rows and tabs are rebuilt from session data, so it is reloaded before a new
            // More tab is read.
            SessionData.refreshData { loaded = true }
            waitFor { loaded }
            val main = moreTab()
            // filter keeps the More order, so when on, the rows must be exactly ADMIN_HOLIDAY,
            // TOIL, HOLIDAY_PLANNER in that order; when off, none of them.
            assertEquals(if (on) holidayRows else emptyList(), moreRows(main).filter { it in holidayRows })
            assertEquals(on, main.findViewById<BottomNavigationView>(R.id.navigation).menu.findItem(MainActivity.NAV_HOLIDAY_PLANNER) != null)
        }
    }

    /**
     * Company settings change the name, both logos, the theme and the holiday options, then check
     * the stub, SessionData, Config and the activity's theme colour.
     */
    @Test
    fun companySettingsSaveNameLogosThemeAndHolidayYear() {
        val activity = openMore(this)
        val company = tapRow<CompanySettingsFragment>(activity, MoreRow.COMPANY_SETTINGS)
        // The theme spinner is filled from the three themes, so they must be loaded before
        // selection 1 is made.
        waitFor { company.themes.size == 3 }
        val view = company.requireView()
        val logo = File(activity.filesDir, "logo.png").apply {
            // android.util.Base64 with flag 0 (DEFAULT); the decoded bytes are written to the file
            // picked for both logos.
            writeBytes(android.util.Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0))
        }
        view.findViewById<EditText>(R.id.editTextTitle).setText("Valledor Group")
        view.findViewById<View>(R.id.imageView).performClick()
        pick(activity, logo)
        view.findViewById<View>(R.id.imageViewAltLogo).performClick()
        pick(activity, logo)
        view.findViewById<Spinner>(R.id.spinnerTheme).setSelection(1)
        // Spinner position 3 is checked below as start month 4.
        view.findViewById<Spinner>(R.id.spinnerHolidayStart).setSelection(3)
        view.findViewById<EditText>(R.id.editTextHolidayRollover).setText("8")
        view.findViewById<CheckBox>(R.id.checkboxHolidayOverbooking).isChecked = true
        bar(company).buttonRight!!.performClick()
        waitFor { snacks(activity).contains("Company details updated") }

        // The progress bar must be gone once the save's snackbar shows.
        assertEquals(View.GONE, view.findViewById<View>(R.id.progressBar).visibility)
        val state = stub()
        val saved = state.getJSONObject("company")
        assertEquals("Valledor Group", saved.getString("name"))
        // Both logos are stored under names ending ".jpg", although the picked file is named
        // ".png".
        assertTrue(saved.getString("logo").endsWith(".jpg") && saved.getString("logo_two").endsWith(".jpg"))
        assertEquals("Valledor Group", SessionData.company?.name)
        val config = state.getJSONObject("config")
        assertEquals("13013909040530558", config.getJSONObject("color").getJSONObject("theme").getString("id"))
        val red = ContextThemeWrapper(activity, R.style.AppTheme_Red).getThemeColor(R.attr.primary)
        // The running activity's primary colour must equal the one AppTheme_Red gives, so the
        // chosen theme is applied at once.
        assertEquals(red, activity.getThemeColor(R.attr.primary))
        val holiday = config.getJSONObject("holiday")
        assertEquals(4, holiday.getJSONObject("start").getInt("month"))
        assertEquals(8, holiday.getJSONObject("rollover").getInt("max"))
        assertTrue(holiday.getBoolean("allow_overbooking"))
        // The shared Config holds the new start month, not only the stub.
        assertEquals(4, Config.standard.holiday.start.month)
    }

    /**
     * With holiday off and nothing changed, saving must still hide the progress bar.
     */
    @Test
    fun companySettingsSavedUnchangedWithLeaveOffStopsTheProgressBar() {
        val activity = openMore(this)
        Config.standard.holiday.isActive = false
        val company = tapRow<CompanySettingsFragment>(activity, MoreRow.COMPANY_SETTINGS)
        waitFor { company.themes.size == 3 }
        bar(company).buttonRight!!.performClick()
        waitFor { company.requireView().findViewById<View>(R.id.progressBar).visibility == View.GONE }
    }

    /**
     * Swipe-deleting a location hides its row at once; undo puts it back with the stub untouched,
     * and a second swipe left for its full delay deletes it in the stub.
     */
    @Test
    fun locationsListAndDeleteWithUndo() {
        val activity = openMore(this)
        val locations = tapRow<LocationsFragment>(activity, MoreRow.ADMIN_LOCATIONS)
        waitFor { locations.items.size == 2 }
        assertTrue(texts(locations.list()).containsAll(listOf("Head Office", "Manchester")))

        swipe(locations.list(), 1)
        // 100 ms is enough for the row to go from items while the delete is still held back.
        advance(100)
        assertEquals(listOf("Head Office"), locations.items.map { it.name })
        activity.window.decorView.findViewById<View>(R.id.snackbar_action).performClick()
        advance(1000)
        assertEquals(listOf("Head Office", "Manchester"), locations.items.map { it.name })
        // Undo before the delay means no delete was sent: the stub still has both rows.
        assertEquals(2, stub().rows("locations").size)

        swipe(locations.list(), 1)
        // 5000 ms is past the delay here, so the delete is sent, and the stub is waited on for its
        // reply.
        advance(5000)
        waitFor { stub().rows("locations").size == 1 }
        assertEquals(listOf("Head Office"), locations.items.map { it.name })

        // A new More presents a new screen, which the cached list answers before its view exists.
        val again = tapRow<LocationsFragment>(moreTab(), MoreRow.ADMIN_LOCATIONS)
        assertEquals(listOf("Head Office"), again.items.map { it.name })
    }

    /**
     * Undo after the list has been reloaded, and a delete refused because the row was already
     * deleted elsewhere, must each restore the row once, not twice.
     */
    @Test
    fun deletesUndoneOrRefusedAfterTheListChangedPutTheRowBackOnce() {
        val activity = openMore(this)
        val locations = tapRow<LocationsFragment>(activity, MoreRow.ADMIN_LOCATIONS)
        waitFor { locations.items.size == 2 }
        swipe(locations.list(), 1)
        // Reloads while the swipe's delete is still held back, so undo acts on a list that has
        // been replaced.
        locations.refreshData()
        waitFor { locations.items.size == 2 }
        advance(100)
        activity.window.decorView.findViewById<View>(R.id.snackbar_action).performClick()
        advance(1000)
        // Exactly two rows: the reloaded list already held the swiped row, and undo did not add it
        // again.
        assertEquals(listOf("Head Office", "Manchester"), locations.items.map { it.name })

        // Manchester is deleted elsewhere, so its delete here is refused after Head Office went too
        var done = false
        // The second row is deleted straight through Network, so the swipe on it below is refused.
        Network.locations.delete(locations.items[1].id) { done = it.isSuccess }
        waitFor { done }
        swipe(locations.list(), 1)
        // Swiping row 1 first keeps row 0 at its index; the second row's delete is refused and the
        // first's succeeds, leaving only the second row.
        swipe(locations.list(), 0)
        advance(1000)
        waitFor { locations.items.map { it.name } == listOf("Manchester") }
        back(activity)

        done = false
        // A second domain is added outside the screen, so the screen lists two.
        Network.config.postDomain("valledor.example") { done = it.isSuccess }
        waitFor { done }
        val access = tapRow<EmployeeAccessFragment>(activity, MoreRow.EMPLOYEE_ACCESS)
        waitFor { access.items.size == 2 }
        done = false
        Network.config.deleteDomain(access.items[1].id) { done = it.isSuccess }
        waitFor { done }
        // Domain deletes need no advance, as in employeeAccessListAddAndRemove where the stub
        // changes right after the swipe.
        swipe(access.list(), 1)
        swipe(access.list(), 0)
        // The refused second domain is put back and the first is gone, the same result as for
        // locations.
        waitFor { access.items.map { it.domain } == listOf("valledor.example") }
    }

    /**
     * A location found by place search is saved with the fields the search returns, then opened
     * again from the list and renamed.
     */
    @Test
    fun locationAddedWithPlaceSearchThenEdited() {
        val activity = openMore(this)
        val locations = tapRow<LocationsFragment>(activity, MoreRow.ADMIN_LOCATIONS)
        waitFor { locations.items.size == 2 }
        bar(locations).buttonRightImage!!.performClick()
        val add = next<LocationEditFragment>(activity)
        add.requireView().findViewById<EditText>(R.id.editTextName).setText("Leeds")
        add.requireView().findViewById<View>(R.id.buttonSearch).performClick()

        val search = shadowOf(activity).nextStartedActivityForResult
        // The started search intent is built into the autocomplete activity, whose content holds
        // four fields followed by the view that returns the choice.
        val screen = Robolectric.buildActivity(Autocomplete.AutocompleteActivity::class.java, search.intent).setup().get()
        val form = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        listOf("Leeds office", "3 Park Row, Leeds LS1 5HD, UK", "LS1 5HD", "United Kingdom")
            .forEachIndexed { i, text -> (form.getChildAt(i) as EditText).setText(text) }
        form.getChildAt(4).performClick()
        // The autocomplete screen's result code and intent are passed back as the result of the
        // search.
        shadowOf(activity).receiveResult(search.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        // The address field gets a shorter address than the full string typed into the search.
        assertEquals("3 Park Row, Leeds", add.requireView().findViewById<EditText>(R.id.editTextAddress).text.toString())

        bar(add).buttonRight!!.performClick()
        // Saving returns to the locations screen, and the list must have the third row.
        waitFor { locations.items.size == 3 && activity.shown() === locations }
        val saved = stub().rows("locations").last()
        // The country is stored by its ISO 3166 two-letter code, not by the name typed in the
        // search.
        assertEquals(listOf("Leeds", "3 Park Row, Leeds", "LS1 5HD", "GB"),
            listOf(saved.getString("name"), saved.getString("address"), saved.getString("postcode"), saved.getJSONObject("country").getString("iso2")))

        // The list's view is created again after coming back, so it is waited for before a row is
        // clicked.
        waitFor { locations.view != null }
        // Position 2 is the location just added.
        locations.list().findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        val edit = next<LocationEditFragment>(activity)
        assertEquals("LS1 5HD", edit.requireView().findViewById<EditText>(R.id.editTextPostcode).text.toString())
        edit.requireView().findViewById<EditText>(R.id.editTextName).setText("Leeds Office")
        bar(edit).buttonRight!!.performClick()
        waitFor { locations.items[2].name == "Leeds Office" }
        assertEquals("Leeds Office", stub().rows("locations").last().getString("name"))
    }

    /**
     * An employee access domain is added through the detail screen, then both domains are swiped
     * away until the empty text shows.
     */
    @Test
    fun employeeAccessListAddAndRemove() {
        val activity = openMore(this)
        val access = tapRow<EmployeeAccessFragment>(activity, MoreRow.EMPLOYEE_ACCESS)
        waitFor { access.items.size == 1 }
        assertTrue(texts(access.list()).contains("valledor.test"))

        bar(access).buttonRightImage!!.performClick()
        val detail = next<EmployeeAccessDetailFragment>(activity)
        detail.requireView().findViewById<EditText>(R.id.editTextDomain).setText("valledor.example")
        bar(detail).buttonRight!!.performClick()
        waitFor { snacks(activity).contains("Domain added") }
        // The detail screen's left bar button goes back to the list, which must then hold both
        // domains in the order they were added.
        bar(detail).buttonLeftImage!!.performClick()
        waitFor { activity.shown() === access && access.view != null }
        assertEquals(listOf("valledor.test", "valledor.example"), access.items.map { it.domain })

        swipe(access.list(), 0)
        waitFor { snacks(activity).contains("Domain Deleted") }
        // After the first swipe the stub keeps only the added domain.
        assertEquals(listOf("valledor.example"), stub().rows("domains").map { it.getString("domain") })
        swipe(access.list(), 0)
        waitFor { stub().rows("domains").isEmpty() }
        // With no domains left, the screen shows its empty-state text.
        assertEquals(View.VISIBLE, access.requireView().findViewById<View>(R.id.textViewEmpty).visibility)
        bar(access).buttonLeftImage!!.performClick()
        next<MoreFragment>(activity)
    }

    /**
     * Users and leave are imported from picked CSV files. An import processed from elsewhere is
     * then refused here, and that document is removed.
     */
    @Test
    fun dataImportUploadsProcessesAndRemovesFiles() {
        val activity = openMore(this)
        val import = tapRow<DataImportFragment>(activity, MoreRow.DATA_IMPORTS)
        val view = import.requireView()
        val confirm = bar(import).buttonRight!!
        // Confirm stays hidden until an upload is ready to process.
        assertEquals(View.INVISIBLE, confirm.visibility)
        val shown = { texts(view.findViewById(R.id.documentLayout)) }
        fun upload(button: Int, csv: String, summary: String) {
            view.findViewById<View>(button).performClick()
            // The file is named after the CSV's hashCode, so each different CSV gets its own file.
            pick(activity, File(activity.filesDir, "import${csv.hashCode()}.csv").apply { writeText(csv) })
            // The upload is done once the document area shows the import's summary, which also
            // shows confirm.
            waitFor { shown().contains(summary) }
            assertEquals(View.VISIBLE, confirm.visibility)
        }

        upload(R.id.buttonUsers, "firstname,lastname,email\nAnn,Lee,ann@valledor.test\n", "1 user(s) will be imported.")
        confirm.performClick()
        waitFor { snacks(activity).contains("Imports Processed") }
        // Processing hides confirm again.
        assertEquals(View.INVISIBLE, confirm.visibility)
        assertTrue(stub().rows("users").any { it.getString("email") == "ann@valledor.test" })

        upload(R.id.buttonHolidays, "email,date\nemployee@valledor.test,2031-03-03\n", "1 day(s) of leave will be imported.")
        confirm.performClick()
        // The buttons row shows again when processing is done.
        waitFor { view.findViewById<View>(R.id.layoutButtons).visibility == View.VISIBLE }
        assertTrue(stub().rows("holidays").any { it.getString("comment") == "Imported" && it.getString("status") == "approved" })

        // This CSV has no header line and is still summed up as one user.
        upload(R.id.buttonUsers, "Bo,Ray,bo@valledor.test\n", "1 user(s) will be imported.")
        val button = (0 until view.findViewById<ViewGroup>(R.id.documentLayout).childCount)
            .map { view.findViewById<ViewGroup>(R.id.documentLayout).getChildAt(it) }.filterIsInstance<DocumentButton>().single()
        // processed meanwhile from another screen, its confirm here is refused and its spinner stops
        var processed = false
        // Processes the single waiting document directly through ImportDocumentManager, so the
        // screen's confirm targets an import that has already been processed.
        ImportDocumentManager.processDocument(ImportDocumentManager.unlinkedDocuments.single().id) { processed = it.isSuccess }
        waitFor { processed }
        confirm.performClick()
        waitFor { snacks(activity).contains("This import has already been processed") }
        // The refusal also stops that document button's own progress bar.
        assertEquals(View.GONE, button.progressBar.visibility)
        button.performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The popup's listener is called directly with its first item, which removes the document.
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(0))
        waitFor { view.findViewById<View>(R.id.layoutButtons).visibility == View.VISIBLE }
        assertEquals(View.INVISIBLE, confirm.visibility)
        // No unprocessed users document is left in the stub.
        assertTrue(stub().rows("documents").none { it.getString("kind") == "users" && !it.getBoolean("processed") })
    }

    /**
     * An upload and a confirm are each left before their replies. A second upload, left while its
     * file is still being read, is then taken over by a new Import screen.
     */
    @Test
    fun dataImportRepliesAfterLeavingAndAnUploadThatFinishesOnAnotherScreen() {
        val activity = openMore(this)
        val import = tapRow<DataImportFragment>(activity, MoreRow.DATA_IMPORTS)
        val csv = File(activity.filesDir, "users.csv").apply { writeText("firstname,lastname,email\nAnn,Lee,ann@valledor.test\n") }
        import.requireView().findViewById<View>(R.id.buttonUsers).performClick()
        pick(activity, csv)
        leave(activity)
        // The upload finishes after its screen was left.
        waitFor { ImportDocumentManager.uploadingDocuments.isEmpty() }
        tapRow<DataImportFragment>(activity, MoreRow.DATA_IMPORTS)
        // The bar of the import screen opened first shows confirm, since the upload it started is
        // ready.
        waitFor { bar(import).buttonRight!!.visibility == View.VISIBLE }
        bar(import).buttonRight!!.performClick()
        leave(activity)
        waitFor { stub().rows("users").any { it.getString("email") == "ann@valledor.test" } && ImportDocumentManager.unlinkedDocuments.isEmpty() }
        // A new Import screen shows its buttons row, since no import is left waiting.
        assertEquals(View.VISIBLE, tapRow<DataImportFragment>(activity, MoreRow.DATA_IMPORTS).requireView().findViewById<View>(R.id.layoutButtons).visibility)

        // Left while uploading, and a new Import screen (as another More presents) takes the upload over
        val file = java.io.PipedOutputStream()
        val csvUri = Uri.parse("content://uk.valledor.test/leave.csv")
        // The piped stream gives no data until the test writes to it, so the upload is still
        // running when the screen is left.
        shadowOf(activity.contentResolver).registerInputStream(csvUri, java.io.PipedInputStream(file))
        import.requireView().findViewById<View>(R.id.buttonHolidays).performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(csvUri))
        leave(activity)
        // A new Import screen is shown directly, in the same way another More screen would show
        // it.
        val again = DataImportFragment.newInstance().also { activity.presentFragment(it) }
        activity.supportFragmentManager.executePendingTransactions()
        // Writing and then closing the pipe ends the file, so the pending upload can finish, and
        // the new screen must show its summary.
        file.use { it.write("email,date\nemployee@valledor.test,2031-03-03\n".toByteArray()) }
        waitFor { again.customBar?.buttonRight?.visibility == View.VISIBLE }
        assertTrue(texts(again.requireView().findViewById(R.id.documentLayout)).contains("1 day(s) of leave will be imported."))
        again.customBar!!.buttonRight!!.performClick()
        // Confirming from the new screen processes the upload, so no unlinked document is left.
        waitFor { ImportDocumentManager.unlinkedDocuments.isEmpty() }
    }
}
