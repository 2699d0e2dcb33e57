/*
 * Turns a named destination into a screen change on a BaseFragmentActivity. Callers convert a
 * string with from, then pass the Location and the current activity to navigate. navigate then
 * logs out, swaps in MainActivity, shows the profile, or presents a fragment inside the same
 * activity.
 */
package uk.valledor.nomify.utilities

import android.content.Intent
import uk.valledor.nomify.activities.BaseFragmentActivity
import uk.valledor.nomify.activities.MainActivity
import uk.valledor.nomify.extensions.showProfile
import uk.valledor.nomify.fragments.holiday.HolidayFragment
import uk.valledor.nomify.fragments.more.MoreFragment
import uk.valledor.nomify.fragments.nominations.NominationSplashFragment
import uk.valledor.nomify.network.Network

object Navigator {

    enum class Location {
        LOGIN,
        MAIN,
        NOMINATIONS,
        PROFILE,
        MORE,
        HOLIDAY;

        companion object {
            /**
             * Matching ignores case, so "holiday" gives HOLIDAY; any unknown string gives null
             * instead of throwing.
             */
            fun from(value: String) = try {
                valueOf(value.uppercase())
            } catch (exception: IllegalArgumentException) {
                null
            }
        }
    }

    fun navigate(location: Location, activity: BaseFragmentActivity) {
        when (location) {
            Location.LOGIN -> {
                activity.finish()
                Network.delegate.logout(activity)
            }
            // Skipped when already on MainActivity, so the main screen is not stacked on itself;
            // otherwise the new activity is started before the current one finishes.
            Location.MAIN -> if (activity !is MainActivity) {
                activity.startActivity(Intent(activity, MainActivity::class.java))
                activity.finish()
            }
            Location.PROFILE -> activity.showProfile()
            Location.NOMINATIONS -> activity.presentFragment(NominationSplashFragment.newInstance())
            Location.MORE -> activity.presentFragment(MoreFragment.newInstance())
            Location.HOLIDAY -> activity.presentFragment(HolidayFragment.newInstance())
        }
    }

}
