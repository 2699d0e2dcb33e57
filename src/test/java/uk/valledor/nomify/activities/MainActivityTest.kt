/*
 * Signs in as an admin, builds MainActivity and selects every tab in its bottom bar in turn. For
 * each tab it checks that the fragment frame holds the expected fragment type and that the
 * fragment's layout contains a known view. The map lists tabs this account might see, so tabs
 * missing from the bar are simply not visited.
 */
package uk.valledor.nomify.activities

import android.view.View
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import uk.valledor.nomify.AppTest
import uk.valledor.nomify.R
import uk.valledor.nomify.fragments.more.MoreFragment
import uk.valledor.nomify.fragments.PeopleFragment
import uk.valledor.nomify.fragments.admin.AdminHolidayFragment
import uk.valledor.nomify.fragments.holiday.HolidayFragment
import uk.valledor.nomify.fragments.holiday.HolidayPlannerFragment
import uk.valledor.nomify.fragments.home.FeedFragment
import uk.valledor.nomify.fragments.nominations.NominationSplashFragment
import uk.valledor.nomify.waitFor

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {
    @Test
    fun eachTabOpensItsFragmentWithItsLayout() {
        signIn("admin@valledor.test", "admin123")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val navigation = activity.findViewById<BottomNavigationView>(R.id.navigation)
        // Item ids come from the menu itself, so only the tabs actually present are tried.
        val tabs = (0 until navigation.menu.size()).map { navigation.menu.getItem(it).itemId }

        val expected = mapOf(
            MainActivity.NAV_HOME to (FeedFragment::class.java to R.id.recyclerView),
            MainActivity.NAV_NOMINATIONS to (NominationSplashFragment::class.java to R.id.buttonNominate),
            MainActivity.NAV_PEOPLE to (PeopleFragment::class.java to R.id.recyclerView),
            MainActivity.NAV_HOLIDAY to (HolidayFragment::class.java to R.id.bottomSheetLayout),
            MainActivity.NAV_HOLIDAY_PLANNER to (HolidayPlannerFragment::class.java to R.id.recyclerView),
            MainActivity.NAV_HOLIDAY_ADMIN to (AdminHolidayFragment::class.java to R.id.recyclerView),
            MainActivity.NAV_MORE to (MoreFragment::class.java to R.id.recyclerView),
        )
        // Fails at once if the bar has a tab the map does not know. Without this, getValue would
        // throw later with a less clear error.
        assertEquals(tabs.size, tabs.count { it in expected })
        for (tab in tabs) {
            // Setting selectedItemId goes through the same selection listener as a tap.
            navigation.selectedItemId = tab
            val (type, viewId) = expected.getValue(tab)
            var shown: Fragment? = null
            // Fragment transactions can run after the selection returns. The loop keeps reading
            // the frame until it holds the right type and that fragment's view exists.
            waitFor { shown = activity.supportFragmentManager.findFragmentById(R.id.fragmentFrame); type.isInstance(shown) && shown?.view != null }
            // The view id proves the fragment's own layout was inflated. For example,
            // HolidayFragment must contain bottomSheetLayout.
            assertNotNull(shown!!.requireView().findViewById<View>(viewId))
        }
    }
}
