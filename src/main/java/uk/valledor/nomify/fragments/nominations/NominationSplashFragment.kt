/*
 * Shows the nominations landing screen: a company or award image, a description, a countdown to
 * when nominations open or close, and buttons to view existing nominations or start a new one.
 * When the view is created, refreshData starts three network requests, and handleConfig fills the
 * view from the current Config.standard straight away. Each reply later updates the shared
 * nominations list or Config.standard and refreshes the matching views. The app bar icons are
 * worked out once, when the fragment is built, so a later config reload does not change them.
 */
package uk.valledor.nomify.fragments.nominations

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.core.view.isVisible

import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.Weeks

import uk.valledor.nomify.R
import uk.valledor.nomify.activities.BaseFragmentActivity
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.config.StandardConfig
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.fragments.PeopleFragment
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.models.nominations.Nomination
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.network.SessionData
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.PicassoHelper

class NominationSplashFragment: BaseFragment() {
    /**
     * This is recomputed on every read, so it follows the latest Config.standard. Both the create
     * permission and the current date window must allow nominations.
     */
    private val nominationsEnabled: Boolean
        get() = Config.standard.nominations.let {
            it.permissions.create && it.date.isWithinDates()
        }

    companion object {
        fun newInstance(): NominationSplashFragment {
            return NominationSplashFragment()
        }
    }

    override fun onResume() {
        super.onResume()
        NomAnalytics.setScreenName(this, "NominationSplashFragment")
        // refreshData fills the list asynchronously, so the button is checked again here when the
        // fragment comes back.
        requireView().findViewById<AppCompatButton>(R.id.buttonExisting).isVisible = nominations.isNotEmpty()
    }

    /**
     * The network reply replaces the contents of this list, and nominationsFragment is later built
     * from it.
     */
    private val nominations = mutableListOf<Nomination>()

    private val awardFragment: AwardFragment by lazy {
        AwardFragment.newInstance()
    }

    private val existingClickListener = View.OnClickListener {
        getMainActivity().presentFragment(nominationsFragment)
    }

    private val newClickListener = View.OnClickListener {
        // Opens a person picker, and choosing a person opens NominateFragment for that person.
        val fragment = PeopleFragment.newInstance()
            .apply {
                title = "Select Nominee"
                contactButtonsEnabled = false
                userClickListener = {
                    getMainActivity().presentFragment(NominateFragment.newInstance(it))
                }
            }
        getMainActivity().presentFragment(fragment)
    }

    // Built once; must follow newClickListener, which it uses.
    override val barConfig: CustomBarConfig = CustomBarConfig(
        title = "Nominations",
        leftIcon = if (Config.standard.awards.isActive) R.drawable.ic_award_duo else null,
        rightIcon = if (nominationsEnabled) R.drawable.ic_circle_plus else null,
        leftListener = {
            baseActivity?.presentFragment(awardFragment)
        },
        rightListener = newClickListener
    )

    /**
     * This is built on the first tap of the existing button and then reused.
     */
    private val nominationsFragment: NominationsFragment by lazy {
        NominationsFragment.newInstance(nominations)
    }

    fun getMainActivity(): BaseFragmentActivity {
        // The cast throws if the fragment is detached or hosted by a different activity type.
        return activity as BaseFragmentActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(uk.valledor.nomify.R.layout.fragment_nomination_splash, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        refreshData()

        requireView().findViewById<AppCompatButton>(R.id.buttonExisting).setOnClickListener(existingClickListener)
        requireView().findViewById<AppCompatButton>(R.id.buttonNominate).setOnClickListener(newClickListener)
        // This first fills the view from the config already held, and it runs again if a fresh
        // config arrives.
        handleConfig()
    }

    // Describes how long until nominations open or close.
    fun text(dates: StandardConfig.Nominations.NominationDate): String {
        return if (DateTime.now() < dates.start) {
            val days = Days.daysBetween(DateTime.now(), dates.start).days
            // The text switches to whole weeks at 28 days or more. For example, 30 days gives
            // "Nominations open in 4 weeks" and 10 days gives "Nominations open in 10 days". Joda
            // counts only complete days, so an opening 23 hours away reads "0 days".
            if (days >= 28) {
                "Nominations open in ${Weeks.weeksBetween(DateTime.now(), dates.start).weeks} weeks"
            } else {
                "Nominations open in ${days} day${if (days == 1) "" else "s"}"
            }
        } else if (DateTime.now() < dates.end) {
            // If the end is 1 day away, this reads "1 day left".
            val days = Days.daysBetween(DateTime.now(), dates.end).days
            if (days >= 28) {
                "${Weeks.weeksBetween(DateTime.now(), dates.end).weeks} weeks left"
            } else {
                "${days} day${if (days == 1) "" else "s"} left"
            }
        } else {
            "Nominations are now closed"
        }
    }

    private fun handleConfig() {
        // This is needed because the config callback can arrive after the view has been destroyed.
        if (view == null) return

        val nominations = Config.standard.nominations
        val awards = nominations.awards
        // An empty award icon falls back to the company image from the session.
        val image = if (awards.icon.length > 0) {
            awards.icon
        } else SessionData.company?.image

        PicassoHelper.load(image, requireView().findViewById(uk.valledor.nomify.R.id.imageViewCompany), R.drawable.company_placeholder)

        requireView().findViewById<TextView>(R.id.textViewDescription).text = awards.description
        requireView().findViewById<TextView>(R.id.textViewTime).text = text(nominations.date)
        requireView().findViewById<AppCompatButton>(R.id.buttonNominate).isVisible = nominationsEnabled
    }

    private fun refreshData() {
        Network.nominations.get { (list) ->
            list?.run {
                nominations.clear()
                nominations.addAll(this)
                // The safe call skips the update when the reply arrives with no view.
                view?.findViewById<AppCompatButton>(R.id.buttonExisting)?.isVisible = nominations.isNotEmpty()
            }
        }

        Network.config.get { (config) ->
            config?.run {
                // The fetched config replaces the global config before the screen is redrawn from
                // it.
                Config.standard = this
                handleConfig()
            }
        }

        // The result of this call is discarded by the empty callback.
        Network.nominations.getAwards { }
    }
}
