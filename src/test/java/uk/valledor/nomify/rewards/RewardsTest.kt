/*
 * Drives the rewards screens through Robolectric against the stub backend. Each test signs in as
 * an employee or an admin, clicks views, and checks both the UI and the stub's stored lists.
 * Screens are reached with openMore, fragments are found with showing, and rows with findRow or
 * tapRow. A waitFor is placed wherever a network answer must land before the next step. Results
 * are read back with stubList, so an assertion passes only once the request has reached the stub.
 * The last test leaves each screen before its answer arrives and passes if nothing throws.
 */
package uk.valledor.nomify.rewards

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.joda.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.valledor.nomify.AppTest
import uk.valledor.nomify.R
import uk.valledor.nomify.activities.MainActivity
import uk.valledor.nomify.activities.ProfileActivity
import uk.valledor.nomify.fragments.PeopleFragment
import uk.valledor.nomify.fragments.admin.AdminRewardAssignFragment
import uk.valledor.nomify.fragments.admin.AdminRewardLoadFragment
import uk.valledor.nomify.fragments.admin.AdminRewardsFragment
import uk.valledor.nomify.fragments.more.MoreFragment
import uk.valledor.nomify.fragments.more.RewardsFragment
import uk.valledor.nomify.fragments.profile.ProfileFragment
import uk.valledor.nomify.home.settle
import uk.valledor.nomify.nominations.findRow
import uk.valledor.nomify.nominations.openMore
import uk.valledor.nomify.nominations.pickDate
import uk.valledor.nomify.nominations.showing
import uk.valledor.nomify.nominations.stubList
import uk.valledor.nomify.nominations.tapRow
import uk.valledor.nomify.waitFor
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RewardsTest : AppTest() {
    @Test
    fun revealCopyAndMarkMyRewardUsedThenUnused() {
        signIn("employee@valledor.test", "employee123")
        val activity = openMore("My Rewards")
        val view = activity.showing<RewardsFragment>().requireView()
        val list = view.findViewById<RecyclerView>(R.id.recyclerView)
        var row = findRow(list, "AMZ-7Q2K-PL4D")
        // Clicking the row reveals the code, as the next assertion checks, and clicking the code
        // view copies it to the clipboard.
        row.performClick()
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.textViewCode).visibility)
        row.findViewById<View>(R.id.textViewCode).performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("AMZ-7Q2K-PL4D", clipboard.primaryClip!!.getItemAt(0).text.toString())

        // Marking the reward used empties this list, so the default filter does not show used
        // rewards. The wait also needs the stub entry with id 135 to be redeemed, so both the
        // request and the list refresh must finish.
        row.findViewById<View>(R.id.switchUsed).performClick()
        waitFor { redeemed("135") && list.adapter!!.itemCount == 0 }
        // The row is looked up again after switching to the Used filter, where the code starts
        // censored until the row is tapped.
        tapRow(view.findViewById(R.id.filterView), "Used")
        row = findRow(list, "AMZ-7Q2K-PL4D")
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.textViewCodeCensored).visibility)
        row.performClick()
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.textViewCode).visibility)
        // Switching it back clears isRedeemed on the same stub entry.
        row.findViewById<View>(R.id.switchUsed).performClick()
        waitFor { !redeemed("135") }

        // The left image button goes back to the More screen.
        activity.findViewById<View>(R.id.buttonLeftImage).performClick()
        activity.showing<MoreFragment>()
    }

    @Test
    fun loadACustomVendorCodeAndAssignRewardsFromTheListAndFromAProfile() {
        signIn("admin@valledor.test", "admin123")
        val activity = openMore("Manage Rewards")
        val admin = activity.showing<AdminRewardsFragment>()
        findRow(admin.requireView().findViewById(R.id.recyclerView), "2x").findViewById<View>(R.id.buttonLoad).performClick()

        val load = activity.showing<AdminRewardLoadFragment>().requireView()
        val vendors = load.findViewById<Spinner>(R.id.spinnerVendor)
        // The vendor spinner is filled by a request, so the test waits for its three entries, the
        // first being Amazon.
        waitFor { vendors.count == 3 }
        assertEquals("Amazon", vendors.selectedItem)
        // Index 2, the third entry, is the choice that makes the custom vendor field visible. The
        // looper is idled 100 ms before checking, because spinner selection callbacks are posted
        // rather than run at once.
        vendors.setSelection(2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(View.VISIBLE, load.findViewById<View>(R.id.editTextCustomVendor).visibility)
        load.findViewById<EditText>(R.id.editTextCustomVendor).setText("Greggs")
        load.findViewById<EditText>(R.id.editTextCode).setText("GREGGS-0001")
        // Index 1 of the amount spinner is saved as amount 1000, which the check below expects.
        load.findViewById<Spinner>(R.id.spinnerAmount).setSelection(1)
        load.findViewById<View>(R.id.textViewExpiry).performClick()
        pickDate(LocalDate(2031, 1, 31))
        activity.findViewById<View>(R.id.buttonRight).performClick()
        findRow(activity.showing<AdminRewardsFragment>().requireView().findViewById(R.id.recyclerView), "Greggs")
        // The new vendor's id is found by name, and the saved code must point to it. take(10)
        // keeps only the first ten characters of the expiry, so a value starting 2031-01-31
        // compares equal.
        val greggs = stubList("vendors").first { it.getString("name") == "Greggs" }.getString("id")
        val code = stubList("rewards").first { it.getString("code") == "GREGGS-0001" }
        assertEquals(listOf(greggs, "1000", "2031-01-31"), listOf(code.getString("vendorId"), code.getString("amount"), code.getString("expiry").take(10)))

        findRow(admin.requireView().findViewById(R.id.recyclerView), "2x").findViewById<View>(R.id.buttonAssign).performClick()
        tapRow(activity.showing<PeopleFragment>().requireView().findViewById(R.id.recyclerView), "Jo Bennett")
        val assign = activity.showing<AdminRewardAssignFragment>()
        // The screen's own callback is kept and called first, so the screen behaves as before.
        // Amazon's quantity is read from the admin list's processor only after it runs, and -1
        // marks that nothing has been read yet.
        val assigned = assign.onRewardAssigned!!
        var amazonLeft = -1
        assign.onRewardAssigned = { id, stock -> assigned(id, stock); amazonLeft = admin.processor!!.all.first { it.vendor?.name == "Amazon" }.quantity }
        activity.findViewById<View>(R.id.buttonRight).performClick()
        waitFor { amazonLeft != -1 }
        // After this assignment Amazon has 1 left, and the stub entry with id 136 now has userId
        // 4.
        assertEquals(1, amazonLeft)
        assertEquals("4", stubList("rewards").first { it.getString("id") == "136" }.getString("userId"))

        activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = MainActivity.NAV_PEOPLE
        tapRow(activity.showing<PeopleFragment>().requireView().findViewById(R.id.recyclerView), "Sam Taylor")
        // Tapping a person starts ProfileActivity, so the test builds it by hand from the intent
        // MainActivity started.
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        findRow(profile.showing<ProfileFragment>().requireView().findViewById(R.id.recyclerView), "Sam Taylor").findViewById<View>(R.id.buttonReward).performClick()
        // From a profile, Assign goes straight to the assign screen with no People step. The
        // Greggs code loaded earlier ends with userId 3.
        findRow(profile.showing<AdminRewardsFragment>().requireView().findViewById(R.id.recyclerView), "Greggs").findViewById<View>(R.id.buttonAssign).performClick()
        profile.showing<AdminRewardAssignFragment>()
        profile.findViewById<View>(R.id.buttonRight).performClick()
        waitFor { stubList("rewards").first { it.getString("code") == "GREGGS-0001" }.optString("userId") == "3" }
    }

    @Test
    fun answersThatArriveAfterLeavingTheRewardScreensDoNotCrash() {
        signIn("admin@valledor.test", "admin123")
        val activity = openMore("Manage Rewards")
        // The list is looked up each time rather than held, since the fragment shown changes
        // between steps.
        val list = { activity.showing<AdminRewardsFragment>().requireView().findViewById<RecyclerView>(R.id.recyclerView) }
        // Going back also runs pending fragment transactions, so the screen is gone before any
        // answer comes in.
        val back = { id: Int -> activity.findViewById<View>(id).performClick(); activity.supportFragmentManager.executePendingTransactions() }
        // Left before the vendors arrive.
        findRow(list(), "2x").findViewById<View>(R.id.buttonLoad).performClick()
        // The load screen is made current before it is left, so its vendor request is still in
        // flight when it goes.
        activity.supportFragmentManager.executePendingTransactions()
        back(R.id.buttonBack)
        // settle() runs with the load screen already gone; the test fails if a late answer throws
        // there.
        settle()
        // A code is added, and a reward sent, each left before the server answers.
        activity.showing<AdminRewardsFragment>()
        // Here the load screen is opened from the toolbar's right image button instead of a row's
        // buttonLoad.
        activity.findViewById<View>(R.id.buttonRightImage).performClick()
        val load = activity.showing<AdminRewardLoadFragment>().requireView()
        waitFor { load.findViewById<Spinner>(R.id.spinnerVendor).count == 3 }
        load.findViewById<EditText>(R.id.editTextCode).setText("AMZ-NEW-0001")
        load.findViewById<View>(R.id.textViewExpiry).performClick()
        pickDate(LocalDate(2031, 1, 31))
        activity.findViewById<View>(R.id.buttonRight).performClick()
        back(R.id.buttonBack)
        // The save still reaches the stub although its screen was left before the answer.
        waitFor { stubList("rewards").any { it.getString("code") == "AMZ-NEW-0001" } }
        settle()
        findRow(list(), "2x").findViewById<View>(R.id.buttonAssign).performClick()
        tapRow(activity.showing<PeopleFragment>().requireView().findViewById(R.id.recyclerView), "Jo Bennett")
        activity.showing<AdminRewardAssignFragment>()
        // Assign is pressed and the screen left at once, yet stub entry 136 must still end with
        // userId 4.
        activity.findViewById<View>(R.id.buttonRight).performClick()
        back(R.id.buttonLeftImage)
        waitFor { stubList("rewards").first { it.getString("id") == "136" }.optString("userId") == "4" }
        settle()
    }

    /**
     * Reads isRedeemed of the stub rewards entry with the given id; first throws if no entry has
     * that id.
     */
    private fun redeemed(id: String) = stubList("rewards").first { it.getString("id") == id }.getBoolean("isRedeemed")
}
