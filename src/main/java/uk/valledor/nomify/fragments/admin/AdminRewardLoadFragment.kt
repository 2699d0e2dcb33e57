/*
 * Admin screen for creating a reward: spinners pick amount, currency and vendor, a text field
 * holds the code, and a date dialog sets the expiry. onViewCreated attaches the adapters before
 * refresh() fetches vendors, so the network callback has an adapter to fill. If a RewardInventory
 * is given, its amount, currency and vendor are preselected. The bar's "Add" action calls save(),
 * which runs validate(), posts the reward and passes the created Reward to didCreateListener.
 */
package uk.valledor.nomify.fragments.admin

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import kotlin.properties.Delegates
import kotlinx.android.synthetic.main.fragment_admin_reward_load.*
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat
import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.indexOfOrNull
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.models.rewards.Reward
import uk.valledor.nomify.models.rewards.RewardInventory
import uk.valledor.nomify.models.rewards.Vendor
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.errorMessage

class AdminRewardLoadFragment : BaseFragment() {


    /**
     * Optional existing item used to prefill the form; it is read in onViewCreated and again when
     * refresh() gets vendors, so set it before the view is created.
     */
    var reward: RewardInventory? = null
    /**
     * Called with the server's Reward only after a successful post.
     */
    var didCreateListener: ((Reward) -> Unit)? = null
    /**
     * Same order as vendorAdapter's names, so a spinner position is also an index here; null until
     * getVendors returns a result.
     */
    private var vendors: List<Vendor>? = null
    private lateinit var amountAdapter: ArrayAdapter<String>
    private lateinit var currencyAdapter: ArrayAdapter<String>
    private lateinit var vendorAdapter: ArrayAdapter<String>

    /**
     * Whole currency units; spinner positions index this list, and save() multiplies by 100 before
     * posting.
     */
    private val amounts = listOf(5, 10, 15, 20, 25, 30, 40, 50, 60, 75, 100, 125, 150, 175, 200, 250, 300)
    /**
     * Positions match currencyAdapter, so selectedItemPosition indexes this list directly.
     */
    private val currency = listOf("GBP", "EUR", "USD", "AUD")

    companion object {
        fun newInstance(): AdminRewardLoadFragment {
            return AdminRewardLoadFragment()
        }
    }

    /**
     * Of the listeners passed, one unwinds this fragment and the last one saves.
     */
    override val barConfig: CustomBarConfig = CustomBarConfig(
        false,
        "New Reward",
        null,
        null,
        R.drawable.ic_arrow_left,
        null,
        "Add",
        false,
        false,
        false,
        View.OnClickListener {
            baseActivity?.unwindFragment()
        },
        null,
        View.OnClickListener {
            save()
        }
    )

    /**
     * Read from the edit text's visibility, so it reports false when the view is gone, since null
     * is not View.GONE.
     */
    var isVendorNameHidden: Boolean
        get() {
            return editTextCustomVendor?.visibility == View.GONE
        }
        set(newValue) {
            val visibility = if (newValue) View.GONE else View.VISIBLE
            editTextCustomVendor?.visibility = visibility
            textViewCustomVendor?.visibility = visibility
        }

    /**
     * Updates the label only while the view exists; setting null leaves the old text showing.
     */
    var date: LocalDate? by Delegates.observable(null) { prop, old, new ->
        if (textViewExpiry != null && new != null) {
            textViewExpiry.text = DateTimeFormat.mediumDate().print(new)
        }
    }

    private val dateClickListener = View.OnClickListener {
        val context = context ?: return@OnClickListener
        // With no date chosen yet, the dialog opens on today.
        val date = date ?: LocalDate()

        val dialog = DatePickerDialog(
            context,
            R.style.AlertDialogTheme,
            { dialog, year, monthOfYear, dayOfMonth ->
                this@AdminRewardLoadFragment.date = LocalDate(year, monthOfYear + 1, dayOfMonth)
            },
            date.year,
            date.monthOfYear - 1,
            date.dayOfMonth
        )
        dialog.show()
    }

    private val vendorListener = object : AdapterView.OnItemSelectedListener {
        override fun onNothingSelected(parent: AdapterView<*>?) {

        }

        // Shows the free-text vendor name fields only when the chosen entry is named "Custom".
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            val vendors = vendors
            if (vendors != null) {
                val vendor = vendors[position]
                vendor?.let {
                    isVendorNameHidden = vendor.name != "Custom"
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_admin_reward_load, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // amounts
        amountAdapter = ArrayAdapter(
            view.context,
            android.R.layout.simple_spinner_item,
            amounts.map { it.toString() }
        )
        amountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerAmount.adapter = amountAdapter

        currencyAdapter = ArrayAdapter(
            view.context,
            android.R.layout.simple_spinner_item,
            currency
        )
        currencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerCurrency.adapter = currencyAdapter

        vendorAdapter = ArrayAdapter(
            view.context,
            android.R.layout.simple_spinner_item,
            ArrayList<String>()
        )
        vendorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerVendor.adapter = vendorAdapter
        spinnerVendor.onItemSelectedListener = vendorListener
        textViewExpiry.setOnClickListener(dateClickListener)

        // Starts hidden until a "Custom" vendor is selected.
        isVendorNameHidden = true

        refresh()

        this.reward?.let { reward ->
            // amounts are stored in minor units
            amounts.indexOfOrNull(reward.amount / 100)?.let {
                spinnerAmount.setSelection(it)
            }

            reward.currency?.let {
                currency.indexOfOrNull(it)?.let { position ->
                    spinnerCurrency.setSelection(position)
                }
            }


        }
    }

    /**
     * Fetches vendors asynchronously; when the result is null nothing changes. If the prefilled
     * reward's vendor is absent from the list, it is appended so it can still be selected.
     */
    fun refresh() {
        Network.rewards.getVendors {
            it.result?.let { vendors ->
                val mutableVendors = vendors.toMutableList()
                this.reward?.let { reward ->
                    reward.vendor?.let { vendor ->
                        vendors.indexOfOrNull(vendor) ?: mutableVendors.add(vendor)
                    }
                }

                // Rebuilding the adapter and this.vendors from the same list keeps spinner
                // positions and vendor indexes aligned.
                vendorAdapter.clear()
                vendorAdapter.addAll(mutableVendors.map { item -> item.name })
                this.vendors = mutableVendors

                reward?.let { reward ->
                    reward.vendor?.let { vendor ->
                        this.vendors?.indexOfOrNull(vendor)?.let { index ->
                            spinnerVendor?.setSelection(index)
                        }
                    }
                }
            }

        }
    }

    /**
     * Posts only after validate() passes; the let block quietly returns if vendors or date are
     * null.
     */
    fun save() {
        if (!validate()) {
            return
        }

        progressBar.visibility = View.VISIBLE

        // Safe to index here because validate() has rejected INVALID_POSITION for these spinners.
        val amount = amounts[spinnerAmount.selectedItemPosition]
        val currency = currency[spinnerCurrency.selectedItemPosition]
        vendors?.let {
            val vendor = vendors?.get(spinnerVendor.selectedItemPosition) ?: return@let
            val code = editTextCode.text.toString()
            val date = date ?: return@let


            val customVendorName = if (vendor.name == "Custom") {
                editTextCustomVendor.text.toString()

            } else {
                null
            }
            // Matches by id, so only the "Custom" entry sends the typed name; every other vendor
            // sends its own name.
            val customVendor = vendors?.firstOrNull { it.name == "Custom" }
            val vendorName = if (customVendor?.id == vendor.id) customVendorName else vendor.name

            // Converts to minor units, e.g. 25 becomes 2500.
            Network.rewards.post(vendor.id, vendorName, code, currency, amount * 100, date) {
                // Hides the progress bar whether the post succeeds or fails; on failure it shows
                // the server error or a generic message.
                progressBar?.visibility = View.GONE
                it.result?.let { reward ->
                    didCreateListener?.invoke(reward)
                    NomAnalytics.logRewardLoad(context, reward)
                } ?: run {
                    Snack.show(view, it.error ?: errorMessage("create", "reward"))
                }
            }
        }
    }

    /**
     * Collects every problem, one per line, and shows them together in a single snack; returns
     * true only when none was found.
     */
    fun validate(): Boolean {
        var errors = ""

        if (editTextCode.text.isEmpty()) {
            errors += "Please enter a reward code.\n"
        }

        if (date == null) {
            errors += "Please select an expiry date.\n"
        }

        if (spinnerVendor.selectedItemPosition == Spinner.INVALID_POSITION) {
            errors += "Please select a vendor.\n"
        }

        // A vendor name is required only while the custom field is visible.
        if (!isVendorNameHidden && (editTextCustomVendor.text.isNullOrBlank())) {
            errors += "Please enter a vendor name.\n"
        }

        if (spinnerAmount.selectedItemPosition == Spinner.INVALID_POSITION) {
            errors += "Please select an amount.\n"
        }

        if (spinnerCurrency.selectedItemPosition == Spinner.INVALID_POSITION) {
            errors += "Please select a currency. \n"
        }

        return if (errors.isBlank()) {
            true
        } else {
            Snack.show(view, errors)
            false
        }
    }
}
