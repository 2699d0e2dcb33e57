/*
 * Shows one holiday request to an admin and lets them approve or decline it, or approve or reject
 * its cancellation. newInstance CBOR-encodes the request into the fragment arguments and onCreate
 * decodes it, so request is set before any view, listener or bar title reads it. onViewCreated
 * hands the request and two click listeners to the list adapter, and each listener branches on
 * isCancelled. Every action shows the progress bar and calls the network. On success it passes the
 * updated request to didUpdateListener and unwinds the fragment, and on failure it shows a
 * snackbar.
 */
package uk.valledor.nomify.fragments.admin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.serialization.cbor.Cbor
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import uk.valledor.nomify.R
import uk.valledor.nomify.adapters.AdminHolidayDetailAdapter
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.fragments.holiday.HolidaySettingsFragment
import uk.valledor.nomify.models.holiday.HolidayDeclineReason
import uk.valledor.nomify.models.holiday.HolidayRequest
import uk.valledor.nomify.models.holiday.HolidayStats
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.models.internal.NetworkResult
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.Units
import uk.valledor.nomify.utilities.errorMessage

class AdminHolidayDetailFragment : BaseFragment() {

    /**
     * The title falls back to "User" when either the user or the firstname is null, giving for
     * example "User's Request". The left arrow unwinds this fragment.
     */
    override val barConfig: CustomBarConfig
        get() {
            val title = "${request.user?.firstname ?: "User"}'s Request"
            val leftIcon = R.drawable.ic_arrow_left
            val leftListener = View.OnClickListener { baseActivity?.unwindFragment() }
            return CustomBarConfig(false, title, null, null, leftIcon, null, null, false, false, false, leftListener)
        }

    /**
     * For a request already marked cancelled, approving means accepting the cancellation, not the
     * holiday itself, and the same split applies to the decline listener below.
     */
    private val approveListener = View.OnClickListener {
        if (request.isCancelled) {
            approveCancellation(request)
        } else {
            approve(request)
        }
    }
    private val declineListener = View.OnClickListener {
        if (request.isCancelled) {
            rejectCancellation(request)
        } else {
            reject(request)
        }
    }
    /**
     * Receives the server's updated request after any of the four actions succeeds, just before
     * the fragment unwinds.
     */
    var didUpdateListener: ((request: HolidayRequest) -> Unit)? = null
    lateinit var adapter: AdminHolidayDetailAdapter
    lateinit var request: HolidayRequest
    /**
     * Stays null until the fetch in refresh returns; reject uses defaultReasons while it is null.
     */
    var declineReasons: List<HolidayDeclineReason>? = null
    /**
     * These carry empty ids; only their names are shown and sent with a rejection.
     */
    private val defaultReasons = listOf(
        HolidayDeclineReason("", "Too many clashes"),
        HolidayDeclineReason("", "Important meeting that day"),
        HolidayDeclineReason("", "Not enough notice")
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only newInstance puts ARG_REQUEST, so a fragment built any other way throws here.
        val bytes = requireArguments().getByteArray(ARG_REQUEST)!!
        request = Cbor.decodeFromByteArray(HolidayRequest.serializer(), bytes)
    }

    override fun onResume() {
        super.onResume()
        NomAnalytics.setScreenName(this, "AdminHolidayDetailFragment")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_admin_holiday_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = AdminHolidayDetailAdapter(request, approveListener, declineListener)
        // Reset the layout manager before attaching a new one
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = null
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // Reasons are fetched only while none are held, so recreating the view after a successful
        // load does not fetch again, while an empty list from the server is fetched on every view
        // creation.
        if (declineReasons.isNullOrEmpty()) {
            refresh()
        }
    }

    /**
     * Returns true as soon as the first stats entry has an entitlement. Otherwise it returns false
     * so the caller stops, and it may offer a dialog that opens the settings screen; the admin
     * must then tap approve or decline again. With no user or no context it returns false without
     * showing anything.
     */
    private fun checkHolidayAllowanceIsSet(): Boolean {
        val entitlement = request.stats?.firstOrNull()?.entitlement
        if (entitlement != null) {
            return true
        }
        val user = request.user ?: return false
        val context = context ?: return false
        val builder = AlertDialog.Builder(context)
        builder.setTitle("No Allowance Set")
        builder.setMessage("${user.firstname}'s holiday entitlement has not yet been set, please enter their allowance")
        // Does nothing itself; pressing the button only closes the dialog.
        builder.setNeutralButton("Cancel") { dialog, which ->

        }
        builder.setPositiveButton("OK") { dialog, which ->
            val fragment = HolidaySettingsFragment.newInstance(user, request.stats)
            // Lets the settings screen write new stats back into request, so the next allowance
            // check can pass.
            fragment.statChangeListener = statChangeListener
            baseActivity?.presentFragment(fragment)
        }
        builder.show()
        return false
    }

    private fun refresh() {
        // A failed fetch is ignored, leaving declineReasons as it was.
        Network.holiday.getDeclineReasons { networkResult ->
            networkResult.response?.let {
                this.declineReasons = it.toMutableList()
            }
        }
    }

    private fun approve(request: HolidayRequest) {
        // Before approving, check that this user has an allowance set
        if (!checkHolidayAllowanceIsSet()) {
            return
        }
        // And continue
        requireView().findViewById<MaterialProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        // The callback uses view? because the view may already be gone when the response arrives.
        Network.holiday.postApprove(request.id) { networkResult ->
            view?.findViewById<MaterialProgressBar>(R.id.progressBar)?.visibility = View.GONE
            if (networkResult.response != null) {
                didUpdateListener?.invoke(networkResult.response)
                baseActivity?.unwindFragment()
                NomAnalytics.logHolidayApproved(context, networkResult.response)
            } else {
                Snack.show(view, networkResult.errorText ?: errorMessage("submit", "holiday response"))
            }
        }
    }

    private fun reject(request: HolidayRequest) {
        // Before rejecting, check that this user has an allowance set
        if (!checkHolidayAllowanceIsSet()) {
            return
        }
        // And continue
        val declineReasons = this.declineReasons?.toMutableList() ?: this.defaultReasons.toMutableList()
        val customReason = HolidayDeclineReason("", "Custom Reason")
        val noReason = HolidayDeclineReason("", "No Reason")
        declineReasons.add(customReason)
        declineReasons.add(noReason)

        // This handler is shared by both submit paths below, so the custom and preset reasons end
        // the same way.
        val resultHandler: (NetworkResult<HolidayRequest>) -> Unit = { networkResult ->
            view?.findViewById<MaterialProgressBar>(R.id.progressBar)?.visibility = View.GONE
            if (networkResult.response != null) {
                didUpdateListener?.invoke(networkResult.response)
                baseActivity?.unwindFragment()
                NomAnalytics.logHolidayRejected(context, networkResult.response)
            } else {
                Snack.show(view, networkResult.errorText ?: errorMessage("submit", "holiday response"))
            }
        }

        // Without a context no dialog appears and nothing is submitted.
        val context = context ?: return
        val builder = AlertDialog.Builder(context)
            .setAdapter(ArrayAdapter(context, R.layout.item_alert, declineReasons.map { it.name })) { dialog, i ->
                val reason = declineReasons[i]
                // Custom Reason opens a text prompt and submits only when Ok is pressed there.
                // Every other row submits at once.
                if (reason == customReason) {
                    showAlertForCustomReason { reasonText ->
                        requireView().findViewById<MaterialProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                        // Submit
                        Network.holiday.postReject(request.id, reasonText, resultHandler)
                    }
                } else {
                    // Submit
                    dialog.dismiss()
                    requireView().findViewById<MaterialProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                    // No Reason sends a null reason, and any other row sends its own name.
                    Network.holiday.postReject(request.id, if (reason == noReason) null else reason.name, resultHandler)
                }
            }
        builder.show()
    }

    /**
     * Cancellation decisions skip the allowance check that approve and reject perform.
     */
    private fun approveCancellation(request: HolidayRequest) {
        requireView().findViewById<MaterialProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        Network.holiday.postCancelApprove(request.id) { networkResult ->
            view?.findViewById<MaterialProgressBar>(R.id.progressBar)?.visibility = View.GONE
            if (networkResult.response != null) {
                didUpdateListener?.invoke(networkResult.response)
                baseActivity?.unwindFragment()
            } else {
                Snack.show(view, networkResult.errorText ?: errorMessage("submit", "cancellation response"))
            }
        }
    }

    private fun rejectCancellation(request: HolidayRequest) {
        requireView().findViewById<MaterialProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        Network.holiday.postCancelReject(request.id) { networkResult ->
            view?.findViewById<MaterialProgressBar>(R.id.progressBar)?.visibility = View.GONE
            if (networkResult.response != null) {
                didUpdateListener?.invoke(networkResult.response)
                baseActivity?.unwindFragment()
            } else {
                Snack.show(view, networkResult.errorText ?: errorMessage("submit", "cancellation response"))
            }
        }
    }

    /**
     * Calls function only when Ok is pressed, passing the typed text as it is, even if it is
     * empty. Cancel closes the dialog without submitting.
     */
    private fun showAlertForCustomReason(function: (String) -> Unit) {
        val context = context ?: return
        val builder = AlertDialog.Builder(context)
        val input = EditText(context)
        // 16dp is converted to pixels for the current screen density before it is used as padding.
        val padding = Units.convertDpToPixel(16, context)
        input.setPadding(padding, padding, padding, padding)
        builder.setView(input)
        builder.setNegativeButton("Cancel") { dialog, which -> dialog.cancel() }
        builder.setPositiveButton("Ok") { dialog, which ->
            dialog.cancel()
            function(input.text.toString())
        }
        builder.setTitle("Your Reason")
        builder.setMessage("Tell ${request.user?.firstname ?: "this colleague"} why this request is being declined")
        builder.show()
    }

    /**
     * Stores a copy of the stats from the settings screen as the request's stats, so
     * checkHolidayAllowanceIsSet passes once the first entry has an entitlement.
     */
    private val statChangeListener = { stats: List<HolidayStats> ->
        this.request.stats = stats.toMutableList()
    }

    companion object {
        private const val ARG_REQUEST = "request"

        /**
         * Puts the request in the arguments as CBOR bytes, which onCreate decodes with the same
         * serializer. The arguments are kept when the system recreates the fragment.
         */
        fun newInstance(request: HolidayRequest): AdminHolidayDetailFragment {
            val fragment = AdminHolidayDetailFragment()
            val bytes = Cbor.encodeToByteArray(HolidayRequest.serializer(), request)
            val bundle = Bundle().apply {
                putByteArray(ARG_REQUEST, bytes)
            }
            return fragment.apply { arguments = bundle }
        }
    }
}
