/*
 * Shows and edits one user's holiday settings: allowance, whether it is percentage based with
 * contract hours and period, public holiday and weekend working, and the list of holiday
 * approvers. The user and optional stats come in as CBOR bytes built by newInstance and are
 * decoded in onCreate. onViewCreated wires the listeners, fills the spinner, shows the passed
 * stats, and calls refresh, which refetches stats and approvers from the network. save() validates
 * the allowance, then sends the allowance update and, if any, the newly picked approvers. Both
 * requests report through result handlers made by one MultipleResultHandler. Approvers live in two
 * lists: `approvers`, already stored on the server, and `newApprovers`, picked but not yet posted.
 * The screen shows both lists together.
 */
package uk.valledor.nomify.fragments.holiday

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.cbor.Cbor
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import uk.valledor.nomify.R
import uk.valledor.nomify.activities.BaseFragmentActivity
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.extensions.indexOfOrNull
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.fragments.PeopleFragment
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.models.holiday.HolidayContractPeriod
import uk.valledor.nomify.models.holiday.HolidayStats
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.models.internal.NetworkResult
import uk.valledor.nomify.network.MultipleResultHandler
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.utilities.HolidayUtils
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.errorMessage
import uk.valledor.nomify.views.LargeImageButton
import uk.valledor.nomify.views.RecipientView

class HolidaySettingsFragment : BaseFragment() {
    /**
     * Read only after onCreate, because the title needs the lateinit user. The right "Save" button
     * is the only way save() runs.
     */
    override val barConfig: CustomBarConfig
        get() = CustomBarConfig(
            title = "${user.firstname}'s Holiday",
            leftIcon = R.drawable.ic_arrow_left,
            rightText = "Save",
            leftListener = View.OnClickListener { (activity as BaseFragmentActivity).unwindFragment() },
            rightListener = View.OnClickListener { save() }
        )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_holiday_settings, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // The profile argument is required: the !! throws if the fragment was not built through
        // newInstance.
        user = Cbor.Default.decodeFromByteArray(User.serializer(), requireArguments().getByteArray(ARG_PROFILE)!!)
        // Stats are optional; newInstance leaves this key out when it gets null, so stats stays
        // null.
        stats = arguments?.getByteArray(ARG_STATS)?.let {
            Cbor.Default.decodeFromByteArray(ListSerializer(HolidayStats.serializer()), it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts both fetches now; when they answer, their results replace whatever the argument
        // stats show below.
        refresh()
        requireView().findViewById<TextView>(R.id.textViewPercentage).setOnClickListener(percentageListener)
        requireView().findViewById<TextView>(R.id.textViewPublicHolidays).setOnClickListener(publicHolidayListener)
        requireView().findViewById<AppCompatCheckBox>(R.id.checkboxPercentage).setOnClickListener(percentageCheckboxListener)
        requireView().findViewById<LargeImageButton>(R.id.buttonApprovers).setOnClickListener(approversListener)
        requireView().findViewById<TextView>(R.id.textViewWeekends).setOnClickListener(weekendsListener)
        // Sets the contract fields to match the checkbox's initial state; a missing checkbox
        // counts as unchecked.
        setFieldVisibility(requireView().findViewById<AppCompatCheckBox>(R.id.checkboxPercentage)?.isChecked == true)
        // Spinner
        contractAdapter = ArrayAdapter(
            /* context = */ view.context,
            /* resource = */ android.R.layout.simple_spinner_item,
            /* objects = */ contractPeriods.map { it.name.toLowerCase().capitalize() })
        contractAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // Spinner positions follow contractPeriods order, e.g. ANNUALLY shows as "Annually" at
        // position 0, so save() and display() convert between position and period by index.
        requireView().findViewById<Spinner>(R.id.spinnerContractPeriod).adapter = contractAdapter

        // Only the first stats entry is ever shown.
        stats?.firstOrNull()?.let { display(it) }

        // The TOIL button is hidden unless the config enables TOIL; its listener is attached
        // either way.
        requireView().findViewById<LargeImageButton>(R.id.buttonToil).visibility =
            if (Config.standard.holiday.toil) View.VISIBLE else View.GONE
        requireView().findViewById<LargeImageButton>(R.id.buttonToil).setOnClickListener(toilListener)

        // On first creation both approver lists are empty, so this shows nothing until
        // getApprovers answers.
        displayApprovers()
    }

    override fun onResume() {
        super.onResume()
        NomAnalytics.setScreenName(this, "HolidaySettingsFragment")
    }

    /**
     * Tapping the label toggles its checkbox, as if the box itself were tapped.
     */
    private val publicHolidayListener = View.OnClickListener {
        requireView().findViewById<AppCompatCheckBox>(R.id.checkboxPublicHolidays).toggle()
    }

    private val weekendsListener = View.OnClickListener {
        requireView().findViewById<AppCompatCheckBox>(R.id.checkboxWeekends).toggle()
    }

    /**
     * toggle() does not call the checkbox's click listener, so the contract fields must be updated
     * here by hand.
     */
    private val percentageListener = View.OnClickListener {
        requireView().findViewById<AppCompatCheckBox>(R.id.checkboxPercentage).toggle()
        setFieldVisibility(requireView().findViewById<AppCompatCheckBox>(R.id.checkboxPercentage).isChecked)
    }

    /**
     * By the time onClick runs, the checkbox has already flipped, so isChecked is the new state.
     */
    private val percentageCheckboxListener = View.OnClickListener {
        setFieldVisibility(requireView().findViewById<AppCompatCheckBox>(R.id.checkboxPercentage).isChecked)
    }

    private val toilListener = View.OnClickListener {
        val page = ToilListFragment.newInstance(user)
        baseActivity?.presentFragment(page)
    }

    /**
     * Parses the allowance as a Double, so "7.5" passes but "7,5" or an empty field gives null and
     * the "enter a number" message. The range check includes both ends: if min were 0 and max 30,
     * then 30 passes and 30.5 fails.
     */
    private fun validate() : Boolean {
        val allowance = requireView().findViewById<EditText>(R.id.editTextAllowance).text.toString().toDoubleOrNull()

        if (allowance != null) {
            val entitlement = Config.standard.holiday.entitlement
            if (allowance < entitlement.min || allowance > entitlement.max) {
                Snack.show(requireView(), "Please enter a holiday allowance between ${entitlement.min} & ${entitlement.max}")
                return false
            }

        } else {
            Snack.show(requireView(), "Please enter a number for the holiday allowance")
            return false
        }
        return true
    }

    private fun save() {

        // Parsed again because validate() returns only a Boolean; the null check below also
        // smart-casts allowance to Double.
        val allowance = requireView().findViewById<EditText>(R.id.editTextAllowance).text.toString().toDoubleOrNull()

        if (validate() && allowance != null) {

            // Shown here and hidden again only in the handler callback.
            requireView().findViewById<MaterialProgressBar>(R.id.progressBar).visibility = View.VISIBLE

            // Uses the nullable view, not requireView(), because the fragment's view may be gone
            // when the result arrives.
            val handler = MultipleResultHandler { result: NetworkResult<Boolean> ->
                view?.findViewById<MaterialProgressBar>(R.id.progressBar)?.visibility = View.GONE
                if (result.isSuccess) {
                    Snack.show(view, "Holiday Settings Updated")
                } else {
                    Snack.show(view, result.error ?: errorMessage("update", "holiday settings"))
                }
            }

            // Read even when the field is hidden.
            val contractLength = requireView().findViewById<EditText>(R.id.editTextContractLength).text.toString().toDoubleOrNull()

            // year is always sent as null; contractLength is null when the field is empty
            // or not a number, even if it is hidden.
            Network.profile.putHolidayAllowance(
                userId = user.id,
                entitlement = allowance,
                isPercentageBased = requireView().findViewById<AppCompatCheckBox>(R.id.checkboxPercentage).isChecked,
                worksPublicHolidays = requireView().findViewById<AppCompatCheckBox>(R.id.checkboxPublicHolidays).isChecked,
                worksWeekends = requireView().findViewById<AppCompatCheckBox>(R.id.checkboxWeekends).isChecked,
                year = null,
                contractedHours = contractLength,
                contractPeriod = contractPeriods.getOrNull(requireView().findViewById<Spinner>(R.id.spinnerContractPeriod).selectedItemPosition),
                resultHandler = handler.generateResultHandler({ (list, _): NetworkResult<List<HolidayStats>> ->
                    if (list != null) {
                        // The returned stats go only to the listener; this fragment's own stats
                        // field is not updated here.
                        statChangeListener?.invoke(list)
                    }
                })
            )

            // Skipped when nothing new was picked. On success the new approvers move into
            // approvers, so a later save does not post them again.
            if (newApprovers.isNotEmpty()) {
                Network.profile.postApprovers(
                    userId = user.id,
                    approverIds = newApprovers.map{ it.id },
                    resultHandler = handler.generateResultHandler({ result: NetworkResult<Boolean> ->
                        if (result.isSuccess) {
                            approvers.addAll(newApprovers)
                            newApprovers.clear()
                        }
                    })
                )
            }
        }
    }

    /**
     * Two independent requests. A null result leaves the current data in place and shows no error.
     */
    private fun refresh() {
        Network.holiday.getStats(user.id) { result: NetworkResult<List<HolidayStats>> ->
            result.result?.let {
                stats = it
                display(stats?.firstOrNull())
            }
        }
        // Replaces the saved approvers wholesale; pending newApprovers stay and are still shown
        // after them.
        Network.profile.getApprovers(user.id) { result: NetworkResult<List<User>> ->
            result.result?.let {
                approvers.clear()
                approvers.addAll(it)
                displayApprovers()
            }
        }
    }

    /**
     * A null stats unchecks all three boxes. The text fields and spinner change only for non-null
     * values, so the earlier values stay otherwise.
     */
    private fun display(stats: HolidayStats?) {
        // The stats can arrive after the view is gone; onViewCreated shows them again.
        if (view == null) return
        requireView().findViewById<AppCompatCheckBox?>(R.id.checkboxPublicHolidays)?.isChecked = stats?.worksPublicHolidays ?: false
        requireView().findViewById<AppCompatCheckBox?>(R.id.checkboxPercentage)?.isChecked = stats?.entitlementIsPercent ?: false
        requireView().findViewById<AppCompatCheckBox?>(R.id.checkboxWeekends)?.isChecked = stats?.worksWeekends ?: false
        // The visibility is set after the checkbox, because setting isChecked from code does not
        // fire its click listener.
        requireView().findViewById<AppCompatCheckBox?>(R.id.checkboxPercentage)?.let { percentage ->
            setFieldVisibility(percentage.isChecked)
            stats?.entitlement?.toFloat()?.let {
                requireView().findViewById<EditText>(R.id.editTextAllowance).setText(HolidayUtils.string(it))
            }
            stats?.contractedHours?.toFloat()?.let {
                requireView().findViewById<EditText>(R.id.editTextContractLength).setText(HolidayUtils.string(it))
            }
            // A period not in contractPeriods leaves the spinner at its current position.
            stats?.contractPeriod?.let {
                contractPeriods.indexOfOrNull(it)?.let { index ->
                    requireView().findViewById<Spinner>(R.id.spinnerContractPeriod).setSelection(index)
                }
            }
        }
    }

    /**
     * Rebuilds the approver row from scratch, saved approvers first and then new ones. Tapping any
     * entry deletes it. It does nothing if the view or the context is gone.
     */
    private fun displayApprovers() {
        view?.findViewById<LinearLayout?>(R.id.layoutApprovers)?.let {
            val context = context ?: return
            requireView().findViewById<LinearLayout>(R.id.layoutApprovers).removeAllViews()

            getAllApprovers().forEach { approver ->
                val view = RecipientView(context)
                view.display(approver)
                view.setOnClickListener { deleteApprover(approver = approver) }
                requireView().findViewById<LinearLayout>(R.id.layoutApprovers).addView(view)
            }

            updateApproverBadge()
        }
    }

    /**
     * A saved approver is deleted on the server and removed locally only after that succeeds. A
     * pending one is just dropped from newApprovers, with no request. Both checks use User
     * equality.
     */
    fun deleteApprover(approver: User) {

        fun remove() {
            approvers.remove(approver)
            displayApprovers()
        }

        if (approvers.contains(approver)) {
            // Reached only from a tap on an approver view, so the view exists here.
            requireView().findViewById<MaterialProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            Network.profile.deleteApprover(userId = user.id, approverId = approver.id, resultHandler = { result ->
                view?.findViewById<MaterialProgressBar>(R.id.progressBar)?.visibility = View.GONE
                if (result.isSuccess) {
                   remove()
                } else {
                    Snack.show(this.view, result.error ?: errorMessage("remove", "approver"))
                }
            })
        } else {
            newApprovers.remove(approver)
            displayApprovers()
        }
    }

    fun updateApproverBadge() {
        // Counts saved plus pending approvers, e.g. 2 saved and 1 newly picked give a badge of 3.
        requireView().findViewById<LargeImageButton>(R.id.buttonApprovers).badgeCount = getAllApprovers().size
    }

    private fun setFieldVisibility(isPercentage: Boolean) {
        // GONE rather than INVISIBLE, so the hidden contract fields take no space in the layout.
        val visibility = if (isPercentage) View.VISIBLE else View.GONE
        requireView().findViewById<EditText>(R.id.editTextContractLength).visibility = visibility
        requireView().findViewById<Spinner>(R.id.spinnerContractPeriod).visibility = visibility
        requireView().findViewById<TextView>(R.id.textViewContractLength).visibility = visibility
        requireView().findViewById<TextView>(R.id.textViewContractPeriod).visibility = visibility
        // A percentage-based allowance is entered in hours; otherwise it is entered in days.
        requireView().findViewById<TextView>(R.id.textViewAllowance).text = if (isPercentage) "Holiday Allowance (Hourly)" else "Holiday Allowance (Days)"
    }

    private fun getAllApprovers() : List<User> {
        // Returns a new list on each call; approverSelectionListener keeps saved approvers out of
        // newApprovers, so no user appears twice.
        return approvers.plus(newApprovers)
    }

    /**
     * Set in onCreate from the arguments; reading it earlier throws.
     */
    lateinit var user: User
    var stats: List<HolidayStats>? = null
    /**
     * Set by the caller; called with the stats list the server returns after a successful
     * allowance update.
     */
    var statChangeListener: ((List<HolidayStats>) -> Unit)? = null
    /**
     * Replaces the pending list with the picker's selection minus anyone already saved, so picking
     * a saved approver again adds nothing.
     */
    private val approverSelectionListener : (Set<User>) -> Unit = {
        newApprovers.clear()
        newApprovers.addAll(it.filter{ approvers.contains(it).not() })
        displayApprovers()
    }
    /**
     * Opens a multi-select people picker. Only the pending approvers are preselected, and the
     * user's own profile can also be picked.
     */
    private val approversListener = View.OnClickListener {
        val page = PeopleFragment.newInstance()
        page.contactButtonsEnabled = false
        page.isMultipleSelectionEnabled = true
        page.title = "Holiday Approvers"
        page.selectionChangeListener = approverSelectionListener
        page.selectedUsers.addAll(newApprovers)
        page.includeOwnProfile = true
        baseActivity?.presentFragment(page)
    }
    /**
     * Approvers the server already holds; changed only by refresh, a successful post, or a
     * successful delete.
     */
    private val approvers: MutableList<User> = mutableListOf()
    /**
     * Approvers picked in this session that have not been posted yet; they are lost if the user
     * leaves without saving.
     */
    private val newApprovers: MutableList<User> = mutableListOf()
    /**
     * This order defines the spinner positions used in both directions.
     */
    private val contractPeriods = listOf(HolidayContractPeriod.ANNUALLY,
        HolidayContractPeriod.MONTHLY,
        HolidayContractPeriod.WEEKLY)
    private lateinit var contractAdapter : ArrayAdapter<String>

    companion object {

        private const val ARG_PROFILE = "profile"
        private const val ARG_STATS = "holiday_stats"

        // Always encodes the user; the stats key is written only when stats is non-null.
        fun newInstance(user: User, stats: List<HolidayStats>?) = HolidaySettingsFragment().apply {
            arguments = Bundle().apply {
                putByteArray(ARG_PROFILE, Cbor.Default.encodeToByteArray(User.serializer(), user))
                stats?.let {
                    putByteArray(ARG_STATS, Cbor.Default.encodeToByteArray(ListSerializer(HolidayStats.serializer()), it))
                }
            }
        }
    }
}
