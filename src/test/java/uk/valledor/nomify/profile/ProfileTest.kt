/*
 * Exercises ProfileActivity: viewing profiles, the settings screen reached from the profile's bar,
 * and each settings screen it opens. openProfile loads a user through Network, has MainActivity
 * start ProfileActivity through showProfile, captures that intent and builds ProfileActivity from
 * it. It stores the controller in profile, which shown, tapSetting, choose, waitForText and leave
 * all read, so every test must call openProfile or openSettings first. companySetting changes a
 * company setting over raw HTTP and then refreshes the session. The tests named answersThatArrive…
 * leave screens before the server answers and pass only if nothing throws.
 */
package uk.valledor.nomify.profile

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowDialog
import android.view.View
import androidx.exifinterface.media.ExifInterface
import org.robolectric.shadows.ShadowPopupMenu
import uk.valledor.nomify.fragments.profile.AdminPermissionsFragment
import uk.valledor.nomify.fragments.profile.AvatarFragment
import uk.valledor.nomify.fragments.profile.ProfilePictureFragment
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import uk.valledor.nomify.fragments.BirthdayPickerFragment
import uk.valledor.nomify.fragments.profile.ProfileAdminFragment
import uk.valledor.nomify.fragments.profile.ProfileDatesFragment
import uk.valledor.nomify.fragments.profile.ProfileEditFragment
import uk.valledor.nomify.fragments.profile.ProfilePasswordFragment
import uk.valledor.nomify.fragments.profile.ProfileFragment
import uk.valledor.nomify.fragments.holiday.HolidayApproveeFragment
import uk.valledor.nomify.holiday.advance
import uk.valledor.nomify.holiday.await
import uk.valledor.nomify.holiday.has
import uk.valledor.nomify.holiday.swipe
import uk.valledor.nomify.login.earlierAnswersHandled
import uk.valledor.nomify.people.str
import uk.valledor.nomify.people.stubUser
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config as RoboConfig
import uk.valledor.nomify.AppTest
import uk.valledor.nomify.R
import uk.valledor.nomify.activities.MainActivity
import uk.valledor.nomify.BuildConfig
import uk.valledor.nomify.network.SessionData
import uk.valledor.corenetwork.TokenType
import java.net.HttpURLConnection
import java.net.URL
import uk.valledor.nomify.activities.ProfileActivity
import uk.valledor.nomify.extensions.showProfile
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.people.rows
import uk.valledor.nomify.people.texts
import uk.valledor.nomify.waitFor

/**
 * The very tall screen keeps every settings row laid out as a child, which tapSetting needs
 * because it maps a row's text position to a child index.
 */
@RunWith(RobolectricTestRunner::class)
@RoboConfig(qualifiers = "h3000dp")
class ProfileTest : AppTest() {
    /**
     * Holds the controller of the ProfileActivity opened most recently; each openProfile call
     * replaces it.
     */
    private lateinit var profile: ActivityController<ProfileActivity>

    /** Opens a colleague's profile as the People list does, and waits for its rows. */
    private fun openProfile(id: String, rowCount: Int): List<String> {
        var user: User? = null
        Network.profile.get(id) { user = it.result }
        waitFor { user != null }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.showProfile(user)
        // Other intents MainActivity started are skipped until the one for ProfileActivity turns
        // up.
        val intent = generateSequence { shadowOf(main).nextStartedActivity }.first { it.component?.className == ProfileActivity::class.java.name }
        profile = Robolectric.buildActivity(ProfileActivity::class.java, intent).setup()
        val list = profile.get().profileFragment.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Waits for the exact row count, because rows loaded later would otherwise be missing from
        // the returned texts.
        waitFor { list.childCount == rowCount }
        return rows(list)
    }

    /** Changes a company setting on the stub backend (as its admin, outside the app) and reloads the session. */
    private fun companySetting(key: String, value: String) {
        var token: String? = null
        // Takes the signed-in user's access token to authorise the raw request below.
        Network.core.tokenManager.getToken(TokenType.USER) { token = it?.accessToken }
        waitFor { token != null }
        // Sends a form-encoded PUT of key=value straight to the backend's config.json, going round
        // the app's network layer.
        val put = URL("${BuildConfig.BASE_URL}config.json").openConnection() as HttpURLConnection
        put.requestMethod = "PUT"
        put.doOutput = true
        put.setRequestProperty("Authorization", "Bearer $token")
        put.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        put.outputStream.use { it.write("$key=$value".toByteArray()) }
        // Anything other than 200 fails the test here, before the session reloads.
        assertEquals(200, put.responseCode)
        var loaded = false
        // The session is reloaded so the app reads the changed setting.
        SessionData.refreshData { loaded = true }
        waitFor { loaded }
    }

    @Test
    fun profileShowsDetailsStarsEventsAndLeaveWhereTheViewerMay() {
        signIn("admin@valledor.test", "admin123")
        // With department display switched off, the admin's headers below carry only the name and
        // two counts.
        companySetting("profile.show.department", "0")
        // Sam's 8 rows are checked by index: the header at 0, section titles at 1, 3 and 6, the
        // leave entry at 2 and the star at 7.
        val sam = openProfile("3", 8)
        assertEquals("Sam Taylor 1 35", sam[0])
        assertEquals(listOf("Upcoming Holiday", "Holiday Allowance", "Recent Stars"), listOf(sam[1], sam[3], sam[6]))
        assertTrue(sam[2].contains("2 Days") && sam[2].endsWith("Family visit"))
        assertEquals("Alex Morgan Above and beyond Thanks for sorting the rota!", sam[7])
        // The viewer's own profile has 5 rows: the header, then two event sections, each title
        // followed by one event.
        val mine = openProfile("2", 5)
        assertEquals(listOf("Alex Morgan 0 0", "Upcoming Events", "Hosted Events"), listOf(mine[0], mine[1], mine[3]))
        assertTrue(mine[2].contains("Summer party") && mine[4].contains("Summer party"))

        // a colleague who does not approve Alex's leave sees none of it
        signIn("employee@valledor.test", "employee123")
        // As a colleague who does not approve Alex's leave, the employee sees only the header and
        // events.
        assertEquals(listOf("Alex Morgan Operations 0 0", "Upcoming Events"), openProfile("2", 5).take(2))
    }

    private inline fun <reified T : Fragment> shown(): T {
        var shown: T? = null
        // The as? cast keeps the wait going while a fragment of another type is still in the
        // frame.
        waitFor { shown = profile.get().supportFragmentManager.findFragmentById(R.id.fragmentFrame) as? T; shown?.view != null }
        return shown!!
    }

    /** Taps the row with this title on the profile's settings screen. */
    private fun tapSetting(title: String) {
        val list = shown<ProfileAdminFragment>().requireView().findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { rows(list).contains(title) }
        // rows lists children in order, so the index of the title's text is the index of its child
        // view.
        list.getChildAt(rows(list).indexOf(title)).performClick()
    }

    private fun openSettings(id: String, rowCount: Int) {
        openProfile(id, rowCount)
        // The profile bar's right image button opens the settings screen that tapSetting works on.
        shown<ProfileFragment>().customBar!!.buttonRightImage!!.performClick()
    }

    @Test
    fun editMyProfile() {
        signIn("admin@valledor.test", "admin123")
        openSettings("2", 5)
        tapSetting("Edit Profile")
        val edit = shown<ProfileEditFragment>().requireView()
        edit.findViewById<EditText>(R.id.editTextName).setText("Alexandra Morgan-Reid")
        edit.findViewById<Spinner>(R.id.spinnerDepartment).setSelection(1)
        edit.findViewById<EditText>(R.id.editTextPhone).setText("07700 900123")
        edit.findViewById<EditText>(R.id.editTextEmail).setText("alexandra@valledor.test")
        // The location spinner fills later from the network, so the test waits for both entries.
        waitFor { edit.findViewById<Spinner>(R.id.spinnerLocation).count == 2 }
        edit.findViewById<Spinner>(R.id.spinnerLocation).setSelection(1)
        edit.findViewById<TextView>(R.id.textViewBirthday).performClick()
        var picker: BirthdayPickerFragment? = null
        // The birthday picker is found by its tag in the parent fragment manager, and the test
        // waits until it has a view.
        waitFor { picker = shown<ProfileEditFragment>().parentFragmentManager.findFragmentByTag("birthdayPicker") as? BirthdayPickerFragment; picker?.view != null }
        // Spinner positions are zero-based: 19 is day 20 and 6 is July, which gives "20 July" and
        // a stored date ending in 07-20.
        picker!!.requireView().findViewById<Spinner>(R.id.spinnerDay).setSelection(19)
        picker!!.requireView().findViewById<Spinner>(R.id.spinnerMonth).setSelection(6)
        picker!!.requireView().findViewById<TextView>(R.id.textViewConfirm).performClick()
        assertEquals("20 July", edit.findViewById<TextView>(R.id.textViewBirthday).text.toString())
        // a refused email stores nothing of the edit
        edit.findViewById<EditText>(R.id.editTextEmail).setText("alexis.price@valledor")
        shown<ProfileEditFragment>().customBar!!.buttonRight!!.performClick()
        waitForText("Please enter a valid email address")
        // The stored first name is still the old one, which shows the refused save changed
        // nothing.
        assertEquals("Alex", stubUser("admin@valledor.test").str("firstname"))
        edit.findViewById<EditText>(R.id.editTextEmail).setText("alexandra@valledor.test")
        shown<ProfileEditFragment>().customBar!!.buttonRight!!.performClick()

        // A successful save returns to the settings screen.
        shown<ProfileAdminFragment>()
        val me = stubUser("alexandra@valledor.test")
        // The full name is stored as firstname "Alexandra" and lastname "Morgan-Reid".
        assertEquals(listOf("Alexandra", "Morgan-Reid", "11", "07700 900123", "21", "2000-07-20"),
            listOf("firstname", "lastname", "departmentId", "phone", "locationId", "dob").map { me.str(it) })
        profile.get().unwindFragment()
        val list = shown<ProfileFragment>().requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Back on the profile, the header shows the new name and the new department.
        waitFor { rows(list).firstOrNull() == "Alexandra Morgan-Reid People & Culture 0 0" }
    }

    /** Taps my picture on my profile and picks this option from its menu. */
    private fun choose(option: String) {
        val list = shown<ProfileFragment>().requireView().findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { list.childCount > 0 }
        // The picture in the first row opens a popup menu.
        list.getChildAt(0).findViewById<View>(R.id.imageViewUser).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == option }
        // The menu's listener is called directly with the item whose title matches the option.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
    }

    @Test
    fun chooseAnAvatarOrUploadATurnedPicture() {
        signIn("admin@valledor.test", "admin123")
        openProfile("2", 5)
        choose("Select Avatar")
        val avatars = shown<AvatarFragment>()
        val grid = avatars.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Waits until the grid shows all 4 avatars; the 4th is then tapped and saved.
        waitFor { grid.childCount == 4 }
        grid.getChildAt(3).findViewById<View>(R.id.imageView).performClick()
        avatars.customBar!!.buttonRight!!.performClick()
        waitFor { stubUser("admin@valledor.test").str("avatarId") == "33" }
        shown<ProfileFragment>()
        // The session's user takes on the new avatar as well as the stub record.
        assertEquals("33", SessionData.user!!.avatar!!.id)

        // a photo taken sideways: 40x20 pixels stored, EXIF says turn it 90 degrees
        val photo = File.createTempFile("photo", ".jpg")
        // The stored image is 40 wide and 20 high, and its EXIF orientation says to turn it 90
        // degrees.
        ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", photo)
        ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes() }
        choose("Choose From Library")
        // Entries with request code -1 and any non-chooser intents are skipped; the next chooser
        // started for a result is used.
        val pick = generateSequence { shadowOf(profile.get()).nextStartedActivityForResult }.first { it.requestCode != -1 && it.intent.action == Intent.ACTION_CHOOSER }
        // Hands back the temp file's URI as if the user had picked it.
        shadowOf(profile.get()).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        val picture = shown<ProfilePictureFragment>()
        // The bitmap is 20 by 40, which shows the EXIF rotation was applied before display.
        assertEquals(20 to 40, picture.bitmap!!.width to picture.bitmap!!.height)
        picture.customBar!!.buttonRight!!.performClick()
        shown<ProfileFragment>()
        // Whatever id the stub assigns to the upload must match the session user's avatar.
        val uploaded = stubUser("admin@valledor.test").str("avatarId")!!
        assertEquals(uploaded, SessionData.user!!.avatar!!.id)
        assertTrue(SessionData.user!!.avatar!!.large!!.endsWith(".jpg"))
    }

    /** Waits for the profile screen to show this text, e.g. in a snackbar. */
    private fun waitForText(text: String) = waitFor { texts(profile.get().window.decorView).contains(text) }

    @Test
    fun changeMyPassword() {
        signIn("admin@valledor.test", "admin123")
        openSettings("2", 5)
        tapSetting("Change Password")
        val screen = shown<ProfilePasswordFragment>()
        fun save(old: String, new: String, confirm: String) {
            screen.requireView().findViewById<EditText>(R.id.editTextOld).setText(old)
            screen.requireView().findViewById<EditText>(R.id.editTextNew).setText(new)
            screen.requireView().findViewById<EditText>(R.id.editTextConfirm).setText(confirm)
            screen.customBar!!.buttonRight!!.performClick()
        }
        save("admin1234", "newpass123", "newpass123")
        // The wrong current password leaves the screen open with an error.
        waitForText("Your current password is incorrect")
        save("admin123", "newpass123", "newpass123")
        shown<ProfileAdminFragment>()
        // Only the second attempt is stored, and the test then lands back on the settings screen.
        assertEquals("newpass123", stubUser("admin@valledor.test").str("password"))
    }

    @Test
    fun adminSetsRolesActiveAndStatus() {
        signIn("admin@valledor.test", "admin123")
        openSettings("3", 8)
        // Taps the setting and accepts its confirmation dialog.
        fun confirm(setting: String) {
            tapSetting(setting)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        fun sam(key: String) = stubUser("employee@valledor.test").str(key)
        confirm("Set as Manager")
        // Booleans come back through str as the text "true" or "false".
        waitFor { sam("isManager") == "true" }
        confirm("Revoke Manager")
        waitFor { sam("isManager") == "false" }
        confirm("Set as Admin")
        waitFor { sam("isAdmin") == "true" }
        confirm("Revoke Admin")
        waitFor { sam("isAdmin") == "false" }
        confirm("Deactivate")
        waitFor { sam("isActive") == "false" }
        confirm("Activate")
        waitFor { sam("isActive") == "true" }

        tapSetting("Set Status")
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        assertEquals(listOf("In the office", "Working from home", "On holiday", "Out of office"), (0 until popup.menu.size()).map { popup.menu.getItem(it).title })
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(2))
        // Picking the third status, "On holiday", is expected to store statusId "42".
        waitFor { sam("statusId") == "42" }
        waitForText("Status Updated")
    }

    @Test
    fun adminSetsAColleaguesPermissions() {
        signIn("admin@valledor.test", "admin123")
        openSettings("3", 8)
        tapSetting("Permissions")
        var screen = shown<AdminPermissionsFragment>().requireView()
        // The Events box is checked once the saved permissions have loaded; until then, reading
        // the boxes would give the defaults.
        waitFor { screen.findViewById<CheckBox>(R.id.checkboxEvents).isChecked }
        assertFalse(screen.findViewById<CheckBox>(R.id.checkboxPosts).isChecked)
        // Tapping the Posts label toggles its box, and the Events box is tapped to clear it.
        screen.findViewById<View>(R.id.textViewPosts).performClick()
        screen.findViewById<View>(R.id.checkboxEvents).performClick()
        shown<AdminPermissionsFragment>().customBar!!.buttonRight!!.performClick()
        waitForText("Permissions Updated")
        // Each checkbox sets create, edit and delete together for its area.
        assertEquals("{\"events\":{\"create\":false,\"edit\":false,\"delete\":false},\"posts\":{\"create\":true,\"edit\":true,\"delete\":true}}",
            stubUser("employee@valledor.test")["permissions"].toString())

        // opened again, the screen shows what was saved
        profile.get().unwindFragment()
        tapSetting("Permissions")
        screen = shown<AdminPermissionsFragment>().requireView()
        assertEquals(true to false, screen.findViewById<CheckBox>(R.id.checkboxPosts).isChecked to screen.findViewById<CheckBox>(R.id.checkboxEvents).isChecked)
    }

    @Test
    fun adminSetsAColleaguesEmploymentDates() {
        signIn("admin@valledor.test", "admin123")
        openSettings("3", 8)
        tapSetting("Dates")
        val screen = shown<ProfileDatesFragment>()
        assertEquals("Sep 2, 2019", screen.requireView().findViewById<TextView>(R.id.textViewStart).text.toString())
        fun end(year: Int) {
            screen.requireView().findViewById<View>(R.id.textViewEnd).performClick()
            (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
                // Month 0 is January, so the field should read "Jan 31" of the given year.
                updateDate(year, 0, 31)
                getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            waitFor { screen.requireView().findViewById<TextView>(R.id.textViewEnd).text.toString() == "Jan 31, $year" }
        }
        // an end before the start is refused and stores nothing
        end(2019)
        screen.customBar!!.buttonRight!!.performClick()
        waitForText("The end date is before the start date")
        assertEquals("2019-09-02" to null, stubUser("employee@valledor.test").let { it.str("dateStart") to it.str("dateEnd") })
        end(2030)
        screen.customBar!!.buttonRight!!.performClick()
        waitForText("Dates Saved")
        assertEquals("2019-09-02" to "2030-01-31", stubUser("employee@valledor.test").let { it.str("dateStart") to it.str("dateEnd") })
        // The admin's own dates stay as they were: only the colleague's record changed.
        assertEquals("2015-06-01" to null, stubUser("admin@valledor.test").let { it.str("dateStart") to it.str("dateEnd") })
    }

    private fun leave() {
        // Goes back, then calls earlierAnswersHandled, the step these late-answer tests run after
        // leaving a screen.
        profile.get().onBackPressed()
        earlierAnswersHandled()
    }

    @Test
    fun answersThatArriveAfterLeavingAColleaguesScreensDoNotCrash() {
        signIn("admin@valledor.test", "admin123")
        openProfile("3", 8)
        // the profile's refresh, left for its settings
        shown<ProfileFragment>().refreshData()
        shown<ProfileFragment>().customBar!!.buttonRightImage!!.performClick()
        // Runs the bar tap's transaction now, so the profile is left while its refresh is still
        // pending.
        profile.get().supportFragmentManager.executePendingTransactions()
        earlierAnswersHandled()
        // a role change left for the profile, then permissions and dates saved and left for the settings
        tapSetting("Set as Manager")
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).runOneTask() // the tap is handled, not yet its answer
        leave()
        // Confirms the role change reached the server after its screen was left.
        waitFor { stubUser("employee@valledor.test").str("isManager") == "true" }
        shown<ProfileFragment>().customBar!!.buttonRightImage!!.performClick()
        tapSetting("Permissions")
        shown<AdminPermissionsFragment>().customBar!!.buttonRight!!.performClick()
        leave()
        tapSetting("Dates")
        shown<ProfileDatesFragment>().customBar!!.buttonRight!!.performClick()
        leave()
    }

    @Test
    fun answersThatArriveAfterLeavingMyScreensDoNotCrash() {
        signIn("admin@valledor.test", "admin123")
        openSettings("2", 5)
        // my name edited without picking a birthday: the saved birthday stays
        tapSetting("Edit Profile")
        shown<ProfileEditFragment>().requireView().findViewById<EditText>(R.id.editTextName).setText("Alexandra Morgan")
        shown<ProfileEditFragment>().customBar!!.buttonRight!!.performClick()
        leave()
        waitFor { SessionData.user!!.firstname == "Alexandra" }
        // Saving only the name keeps the stored birthday of 1985-03-14.
        assertEquals("Alexandra" to "1985-03-14", SessionData.user!!.let { it.firstname to it.dateOfBirth.toString() })
        tapSetting("Change Password")
        shown<ProfilePasswordFragment>().requireView().apply {
            findViewById<EditText>(R.id.editTextOld).setText("admin123")
            findViewById<EditText>(R.id.editTextNew).setText("newpass123")
            findViewById<EditText>(R.id.editTextConfirm).setText("newpass123")
        }
        shown<ProfilePasswordFragment>().customBar!!.buttonRight!!.performClick()
        leave()
        waitFor { stubUser("admin@valledor.test").str("password") == "newpass123" }
        // a picture uploaded, left for the profile
        profile.get().onBackPressed()
        val photo = File.createTempFile("photo", ".jpg")
        ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", photo)
        choose("Choose From Library")
        val pick = generateSequence { shadowOf(profile.get()).nextStartedActivityForResult }.first { it.requestCode != -1 && it.intent.action == Intent.ACTION_CHOOSER }
        shadowOf(profile.get()).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // The avatar id is read before the upload so the wait below can see it change.
        val before = stubUser("admin@valledor.test").str("avatarId")
        shown<ProfilePictureFragment>().customBar!!.buttonRight!!.performClick()
        // left once the server holds the picture but before its answer is handled, so the profile's
        // refresh on coming back brings the new picture too, whichever answer is handled last
        waitFor(idle = false) { stubUser("admin@valledor.test").str("avatarId") != before }
        leave()
        waitFor { SessionData.user!!.avatar?.large?.endsWith(".jpg") == true }
    }

    @Test
    fun removingMyLastApproveeTakesItsRowOffMySettings() {
        signIn("admin@valledor.test", "admin123")
        openSettings("2", 5)
        tapSetting("Holiday Approvees")
        val approvees = shown<HolidayApproveeFragment>().requireView()
        waitFor { approvees.has("Jo Bennett") }
        approvees.swipe("Sam Taylor")
        advance(5000) // the snackbar closes and the removal is sent
        approvees.swipe("Jo Bennett")
        profile.get().onBackPressed() // back before this one is sent
        advance(5000)
        val settings = shown<ProfileAdminFragment>().requireView()
        // Passes once the stub user's approvers list is empty and the settings screen no longer
        // lists Holiday Approvees.
        await { stubUser("new@valledor.test")["approvers"].toString() == "[]" && !settings.has("Holiday Approvees") }
    }
}
