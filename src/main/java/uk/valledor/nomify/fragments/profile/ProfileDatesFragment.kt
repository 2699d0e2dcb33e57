/*
 * Shows and edits a user's start and end dates, then saves them over the network. newInstance
 * stores the User as CBOR in the arguments and onCreate decodes it. onViewCreated attaches the tap
 * listeners and seeds the two observable date properties, whose observers write the formatted
 * dates into the TextViews. The date pickers assign those properties, and the bar's Save runs
 * save. On success, save copies the dates into user and hands user to editListener.
 */
package uk.valledor.nomify.fragments.profile

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import kotlinx.serialization.cbor.Cbor
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat
import kotlin.properties.Delegates
import uk.valledor.nomify.R
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.utilities.errorMessage
import uk.valledor.nomify.utilities.Snack

class ProfileDatesFragment : BaseFragment() {

    lateinit var user: User
    var editListener: ((User) -> Unit)? = null

    /**
     * The observer writes text only when the view exists and the new value is non-null. Setting
     * null leaves the old text showing, and values assigned before the view exists are not
     * displayed.
     */
    var startDate by Delegates.observable(null as LocalDate?) { _, _, newValue ->
        if (view?.findViewById<TextView>(R.id.textViewStart) != null && newValue != null) {
            view?.findViewById<TextView>(R.id.textViewStart)?.text =
                newValue.toString(DateTimeFormat.mediumDate())
        }
    }
    var endDate by Delegates.observable(null as LocalDate?) { _, _, newValue ->
        if (view?.findViewById<TextView>(R.id.textViewEnd) != null && newValue != null) {
            view?.findViewById<TextView>(R.id.textViewEnd)?.text =
                newValue.toString(DateTimeFormat.mediumDate())
        }
    }

    private val startClickListener = View.OnClickListener {
        // With no date chosen yet, the picker opens on today's date.
        val date = startDate ?: LocalDate()
        DatePickerDialog(
            it.context,
            R.style.AlertDialogTheme,
            { _, year, month, day -> startDate = LocalDate(year, month + 1, day) },
            date.year,
            date.monthOfYear - 1,
            date.dayOfMonth
        ).show()
    }

    private val endClickListener = View.OnClickListener {
        val date = endDate ?: LocalDate()
        DatePickerDialog(
            it.context,
            R.style.AlertDialogTheme,
            { _, year, month, day -> endDate = LocalDate(year, month + 1, day) },
            date.year,
            date.monthOfYear - 1,
            date.dayOfMonth
        ).show()
    }


    /**
     * The config is rebuilt on every read and uses user, so it needs onCreate to have run.
     */
    override val barConfig: CustomBarConfig get() {
        return CustomBarConfig(
            title = "${user.firstname}'s Dates",
            leftIcon = R.drawable.ic_arrow_left,
            rightText = "Save",
            leftListener = View.OnClickListener { baseActivity?.unwindFragment() },
            rightListener = View.OnClickListener { save() },
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! throws if ARG_USER is absent, so the fragment must be created through
        // newInstance.
        user = Cbor.decodeFromByteArray(User.serializer(), requireArguments().getByteArray(ARG_USER)!!)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_profile_dates, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.textViewStart).setOnClickListener(startClickListener)
        requireView().findViewById<TextView>(R.id.textViewEnd).setOnClickListener(endClickListener)
        // Assigning here, after the view exists, makes the observers fill in both TextViews.
        startDate = user.dateStart
        endDate = user.dateEnd
    }

    private fun save() {
        if (!validate()) return
        requireView().findViewById<MaterialProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        // The callback may arrive after the view is gone, hence the nullable view access. user is
        // changed only on success, so a failed save leaves it as it was.
        Network.profile.putDates(user.id, startDate, endDate) {
            view?.findViewById<MaterialProgressBar>(R.id.progressBar)?.visibility = View.GONE
            if (it.isSuccess) {
                Snack.show(view, "Dates Saved")
                user.dateStart = startDate
                user.dateEnd = endDate
                editListener?.invoke(user)
            } else {
                Snack.show(view, it.error ?: errorMessage("save", "dates"))
            }
        }
    }

    private fun validate(): Boolean {
        // Saving is allowed when at least one of the two dates is set.
        if (startDate == null && endDate == null) {
            Snack.show(view, "Please select a start or end date")
            return false
        }
        return true
    }

    companion object {
        private const val ARG_USER = "profile"

        fun newInstance(user: User) = ProfileDatesFragment().apply {
            arguments = Bundle().apply {
                putByteArray(ARG_USER, Cbor.encodeToByteArray(User.serializer(), user))
            }
        }
    }
}
