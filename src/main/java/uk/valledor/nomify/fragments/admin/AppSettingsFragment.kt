/*
 * Shows the global app feature switches and saves changes to them. When the view is created,
 * `displayConfig` loads each switch from `Config.standard`. The Save button in the bar runs
 * `saveListener`, which sends only the changed switches to `Network.config.putAppSettings`. On
 * success it copies every switch into `Config.standard`, clears the holiday sub-features when
 * holiday is off, and persists with `Config.saveStandard()`.
 */
package uk.valledor.nomify.fragments.admin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import com.google.android.material.snackbar.Snackbar
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import uk.valledor.nomify.R
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.errorMessage

class AppSettingsFragment : BaseFragment() {

    // Sends only the switches that differ from the current config
    private val saveListener = View.OnClickListener {

        // The spinner stays visible until the network callback hides it, on both success and
        // failure.
        view!!.findViewById<MaterialProgressBar>(R.id.progressSpinner).visibility = View.VISIBLE

        // This is the in-memory config before the save, and each switch below is compared against
        // it to decide what to send.
        val standardConfig = Config.standard

        val isFeedActive = view!!.findViewById<Switch>(R.id.switchFeed).isChecked
        val isStarsActive = view!!.findViewById<Switch>(R.id.switchStars).isChecked
        val isPointsActive = view!!.findViewById<Switch>(R.id.switchPoints).isChecked
        val isProfileActive = view!!.findViewById<Switch>(R.id.switchProfile).isChecked
        val isPeopleActive = view!!.findViewById<Switch>(R.id.switchPeople).isChecked
        val isRewardsActive = view!!.findViewById<Switch>(R.id.switchRewards).isChecked
        val isPreregActive = view!!.findViewById<Switch>(R.id.switchPrereg).isChecked
        val isNominationsActive = view!!.findViewById<Switch>(R.id.switchNominations).isChecked
        val isHolidayActive = view!!.findViewById<Switch>(R.id.switchHoliday).isChecked
        val isEventsActive = view!!.findViewById<Switch>(R.id.switchEvents).isChecked

        // Each argument is null when its switch matches the current config. For example, feed
        // active in config with the switch on sends null, and with the switch off sends false. If
        // nothing changed, all ten arguments are null. Prereg is compared against `people.prereg`,
        // not a separate section.
        Network.config.putAppSettings(
            feed = if (isFeedActive != standardConfig.feed.isActive) isFeedActive else null,
            stars = if (isStarsActive != standardConfig.stars.isActive) isStarsActive else null,
            points = if (isPointsActive != standardConfig.points.isActive) isPointsActive else null,
            nominations = if (isNominationsActive != standardConfig.nominations.isActive) isNominationsActive else null,
            holiday = if (isHolidayActive != standardConfig.holiday.isActive) isHolidayActive else null,
            profile = if (isProfileActive != standardConfig.profile.isActive) isProfileActive else null,
            people = if (isPeopleActive != standardConfig.people.isActive) isPeopleActive else null,
            rewards = if (isRewardsActive != standardConfig.rewards.isActive) isRewardsActive else null,
            prereg = if (isPreregActive != standardConfig.people.prereg) isPreregActive else null,
            events = if (isEventsActive != standardConfig.events.isActive) isEventsActive else null
        ) { result ->
            view?.findViewById<MaterialProgressBar>(R.id.progressSpinner)?.visibility = View.GONE
            // The callback uses `view?.` because the fragment's view may be gone by the time the
            // response arrives. In that case the spinner update is skipped.
            if (result.isSuccess) {

                // All ten values are written back, not just the changed ones. They are the states
                // captured at click time, not re-read from the switches.
                Config.standard.feed.isActive = isFeedActive
                Config.standard.stars.isActive = isStarsActive
                Config.standard.points.isActive = isPointsActive
                Config.standard.profile.isActive = isProfileActive
                Config.standard.people.isActive = isPeopleActive
                Config.standard.rewards.isActive = isRewardsActive
                Config.standard.people.prereg = isPreregActive
                Config.standard.nominations.isActive = isNominationsActive
                Config.standard.holiday.isActive = isHolidayActive
                Config.standard.events.isActive = isEventsActive

                // Turning holiday off also turns off its dependent features
                if (!isHolidayActive) {
                    // These three flags are not among the `putAppSettings` arguments, so they
                    // change only the locally saved config.
                    Config.standard.holiday.planner = false
                    Config.standard.holiday.toil = false
                    Config.standard.more.menu.admin.holiday = false
                }

                // Save config
                Config.saveStandard()

                // The message tells the user to restart the app, so the new settings are not
                // applied to the running screens here.
                Snack.show(view, "Settings saved. Please close and restart the app to apply these changes", Snackbar.LENGTH_LONG)

            } else {
                // Falls back to a generic "update app settings" message when the result carries no
                // error text.
                Snack.show(view, result.error ?: errorMessage("update", "app settings"))
            }
        }
    }

    /**
     * `rightListener` reads `saveListener` during initialisation. Kotlin initialises properties in
     * declaration order, so `saveListener` must stay declared above this property.
     */
    override val barConfig = CustomBarConfig(
            title = "Global App Settings",
            leftIcon = R.drawable.ic_arrow_left,
            leftListener = View.OnClickListener { baseActivity?.unwindFragment() },
            rightListener = saveListener,
            rightText = "Save"
    )

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_app_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs after `onCreateView` has returned the inflated layout. Before that point, the
        // `view!!` calls in `displayConfig` would throw.
        displayConfig()
    }

    override fun onResume() {
        super.onResume()

        NomAnalytics.setScreenName(this, "AppSettingsFragment")
    }

    /**
     * Uses the same switch ids that `saveListener` reads, so a switch added here also needs
     * handling in the listener. `view` must be non-null when this is called.
     */
    fun displayConfig() {

        val config = Config.standard

        view!!.findViewById<Switch>(R.id.switchFeed).isChecked = config.feed.isActive
        view!!.findViewById<Switch>(R.id.switchProfile).isChecked = config.profile.isActive
        view!!.findViewById<Switch>(R.id.switchPeople).isChecked = config.people.isActive
        view!!.findViewById<Switch>(R.id.switchRewards).isChecked = config.rewards.isActive
        view!!.findViewById<Switch>(R.id.switchStars).isChecked = config.stars.isActive
        view!!.findViewById<Switch>(R.id.switchPoints).isChecked = config.points.isActive
        view!!.findViewById<Switch>(R.id.switchNominations).isChecked = config.nominations.isActive
        view!!.findViewById<Switch>(R.id.switchHoliday).isChecked = config.holiday.isActive
        view!!.findViewById<Switch>(R.id.switchPrereg).isChecked = config.people.prereg
        view!!.findViewById<Switch>(R.id.switchEvents).isChecked = config.events.isActive
    }

    companion object {
        /**
         * Creates the fragment with no arguments bundle, because all of its state comes from
         * `Config.standard`.
         */
        fun newInstance(): AppSettingsFragment {
            return AppSettingsFragment()
        }
    }
}
