/*
 * Dialog that lets the user pick a birthday and hands the result to onDateSelectedListener on
 * confirm. When the config's birthdays.year flag is on, a DatePicker is shown; otherwise day and
 * month spinners are shown and the year is fixed when the date is built. The adapters are built in
 * onCreate, then attached and preselected from birthday in onViewCreated. The selected property
 * reads whichever widgets are visible, and cancel and confirm both dismiss the dialog.
 */
package uk.valledor.nomify.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import org.joda.time.LocalDate
import uk.valledor.nomify.R
import uk.valledor.nomify.config.Config

class BirthdayPickerFragment : DialogFragment() {
    private var birthday: LocalDate? = null
    private lateinit var dayAdapter: ArrayAdapter<String>
    private lateinit var monthAdapter: ArrayAdapter<String>

    var onDateSelectedListener: ((LocalDate) -> Unit)? = null

    /**
     * February allows 29 so a leap-day birthday can be chosen without a year; days caps the
     * spinner day in selected.
     */
    private val months = listOf(
        Month("January", 31),
        Month("February", 29),
        Month("March", 31),
        Month("April", 30),
        Month("May", 31),
        Month("June", 30),
        Month("July", 31),
        Month("August", 31),
        Month("September", 30),
        Month("October", 31),
        Month("November", 30),
        Month("December", 31),
    )
    /**
     * Read once per instance; it chooses the DatePicker (true) or the spinners (false), both for
     * what is shown and for how selected is built.
     */
    private var yearEnabled = Config.standard.profile.birthdays.year

    /**
     * Needs the view. DatePicker months are 0-based, hence the + 1.
     */
    val selected: LocalDate
        get() {
            if (yearEnabled) {
                return LocalDate(
                    requireView().findViewById<DatePicker>(R.id.datePicker).year,
                    requireView().findViewById<DatePicker>(R.id.datePicker).month + 1,
                    requireView().findViewById<DatePicker>(R.id.datePicker).dayOfMonth
                )
            } else {
                // Day spinner position 0 is day 1. A day past the month's length is clamped, so 31
                // with April gives 30 April, and 30 with February gives 29 February.
                val day = requireView().findViewById<Spinner>(R.id.spinnerDay).selectedItemPosition + 1
                val month = months[requireView().findViewById<Spinner>(R.id.spinnerMonth).selectedItemPosition]

                // A leap year, so that 29 February stays valid when the year is not asked for
                return LocalDate(
                    2000,
                    requireView().findViewById<Spinner>(R.id.spinnerMonth).selectedItemPosition + 1,
                    if (day > month.days) month.days else day
                )
            }
        }

    companion object {
        fun newInstance(birthday: LocalDate?): BirthdayPickerFragment {
            val fragment = BirthdayPickerFragment()
            fragment.birthday = birthday

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Days 1 to 31 for every month; position p holds day p + 1.
        dayAdapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_item,
            (1..31).map { index -> index.toString() }
        )

        dayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        monthAdapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_item,
            months.map { month -> month.name }
        )

        monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_birthday_picker, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.requireView().findViewById<Spinner>(R.id.spinnerDay).adapter = dayAdapter
        this.requireView().findViewById<Spinner>(R.id.spinnerMonth).adapter = monthAdapter

        // With no birthday both spinners start at position 0, that is 1 January.
        this.requireView().findViewById<Spinner>(R.id.spinnerDay).setSelection((birthday?.dayOfMonth ?: 1) - 1)
        this.requireView().findViewById<Spinner>(R.id.spinnerMonth).setSelection((birthday?.monthOfYear ?: 1) - 1)
        this.requireView().findViewById<TextView>(R.id.textViewCancel).setOnClickListener {
            dismiss()
        }

        this.requireView().findViewById<TextView>(R.id.textViewConfirm).setOnClickListener {
            onDateSelectedListener?.invoke(selected)
            dismiss()
        }

        // The title follows the spinner row, so both show only when the year is not asked for.
        requireView().findViewById<LinearLayout>(R.id.layoutFields).visibility = if (yearEnabled) View.GONE else View.VISIBLE
        requireView().findViewById<TextView>(R.id.textViewTitle).visibility = requireView().findViewById<LinearLayout>(R.id.layoutFields).visibility
        requireView().findViewById<DatePicker>(R.id.datePicker).visibility = if (yearEnabled) View.VISIBLE else View.GONE

        // DatePicker months are 0-based, so Joda's 1-based monthOfYear is lowered by one. With no
        // birthday the picker keeps its own starting date.
        birthday?.let {
            requireView().findViewById<DatePicker>(R.id.datePicker).updateDate(
                it.year,
                it.monthOfYear - 1,
                it.dayOfMonth
            )
        }
    }
}
