/*
 * Collects the user's name, department, optional phone, location and birthday on a welcome screen
 * and saves them to the profile. onViewCreated attaches adapters to the spinners, fills in the
 * name from the session, shows the logo for the current flavor and calls refresh, which loads
 * locations in the background. Pressing Next runs validate, shows progress, sends putDetails, and
 * on success moves WelcomeActivity to its next screen and copies the values into SessionData.user.
 * The birthday lives in selectedBirthday and is set only through the picker callback.
 */
package uk.valledor.nomify.fragments.welcome

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import uk.valledor.nomify.App
import uk.valledor.nomify.Flavor
import uk.valledor.nomify.R
import uk.valledor.nomify.activities.WelcomeActivity
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.fragments.BirthdayPickerFragment
import uk.valledor.nomify.models.core.Department
import uk.valledor.nomify.models.core.Location
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.network.SessionData
import uk.valledor.nomify.utilities.Names
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.TextValidator
import uk.valledor.nomify.utilities.errorMessage

class WelcomeNameFragment : Fragment() {

    /**
     * Read from SessionData once, when the fragment is built; if that is null the spinner stays
     * empty and validate always reports the department error.
     */
    private val departments = SessionData.departments ?: listOf<Department>()
    /**
     * Shared with locationAdapter as its backing list, so refresh changes its contents in place
     * instead of replacing it.
     */
    private val locations = mutableListOf<Location>()
    private lateinit var departmentAdapter: ArrayAdapter<Department>
    private lateinit var locationAdapter: ArrayAdapter<Location>

    /**
     * This is set only by the picker. If no date is picked, putDetails gets null and sends no
     * birthday, so one already saved is kept.
     */
    var selectedBirthday: LocalDate? = null

    private val nextClickListener = View.OnClickListener {
        if (!validate()) {
            return@OnClickListener
        }

        // Showing progress and making the button unclickable blocks a second submission until the
        // network callback restores both.
        requireView().findViewById<MaterialProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.buttonNext).isClickable = false

        val name = Names(requireView().findViewById<EditText>(R.id.editTextName).text.toString())
        // The cast holds because validate has just checked that the selected item is a Department.
        val department = requireView().findViewById<Spinner>(R.id.spinnerDepartment).selectedItem as Department
        val phone = (requireView().findViewById<EditText>(R.id.editTextPhone).text)?.toString()
        // A hidden location spinner sends null, and so does a visible one with no Location
        // selected.
        val locationId =
                if (requireView().findViewById<Spinner>(R.id.spinnerLocation).visibility == View.VISIBLE) {
                    (requireView().findViewById<Spinner>(R.id.spinnerLocation).selectedItem as? Location)?.id
                } else {
                    null
                }

        // The callback destructures a pair: a non-null first value means the save worked, and the
        // second carries an error message.
        Network.profile.putDetails(id = null, firstname = name.firstname, lastname = name.lastname, departmentId =  department.id, avatarId = null, phone = phone, locationId = locationId, birthday = selectedBirthday, email = null) { (success, error) ->
            view?.findViewById<MaterialProgressBar>(R.id.progressBar)?.visibility = View.GONE
            view?.findViewById<Button>(R.id.buttonNext)?.isClickable = true

            if (success != null) {
                (activity as? WelcomeActivity)?.nextScreen()

                SessionData.user?.firstname = name.firstname
                SessionData.user?.lastname = name.lastname
                SessionData.user?.department = department
                SessionData.user?.phone = phone
                SessionData.user?.locationId = locationId
                // Keeps the stored date when none was picked, which matches putDetails getting no
                // birthday.
                SessionData.user?.dateOfBirth = selectedBirthday ?: SessionData.user?.dateOfBirth

                NomAnalytics.logWelcomeName(context)
            } else {
                // errorMessage builds a generic message when the server gave none.
                Snack.show(view, error ?: errorMessage("save", "details"))
            }
        }
    }

    override fun onResume() {
        super.onResume()

        NomAnalytics.setScreenName(this, "WelcomeNameFragment")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_welcome_name, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.buttonNext).setOnClickListener(nextClickListener)

        departmentAdapter = ArrayAdapter<Department>(
                view.context, android.R.layout.simple_spinner_item, departments).also {
            it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

       requireView().findViewById<Spinner>(R.id.spinnerDepartment).apply {
            adapter = departmentAdapter
        }

        locationAdapter = ArrayAdapter<Location>(
                view.context, android.R.layout.simple_spinner_item, locations).also {
            it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        requireView().findViewById<Spinner>(R.id.spinnerLocation).apply {
            adapter = locationAdapter
        }

        // Prefills the trimmed session name, or leaves the field blank when there is no user or
        // name.
        requireView().findViewById<EditText>(R.id.editTextName).setText(SessionData.user?.name?.trim() ?: "") // Prepopulate with account name

        // INVISIBLE, not GONE, so both logos keep their space in the layout and only the one for
        // the current flavor is seen.
        requireView().findViewById<ImageView>(R.id.imageViewLogo).visibility = if (App.flavor == Flavor.NOMIFY) View.VISIBLE else View.INVISIBLE
        requireView().findViewById<ImageView>(R.id.imageViewLogoStaffLeave).visibility = if (App.flavor == Flavor.STAFFLEAVE) View.VISIBLE else View.INVISIBLE

        requireView().findViewById<TextView>(R.id.textViewBirthday).setOnClickListener(birthdayListener)
        // The birthday row is removed from the layout entirely when birthdays are turned off in
        // config.
        requireView().findViewById<TextView>(R.id.textViewBirthday)?.visibility =
                if (!Config.standard.profile.birthdays.isActive) View.GONE
                else View.VISIBLE

        refresh()

    }

    /**
     * Null shows the placeholder in the medium text colour; a date is printed in the dark colour,
     * with the year only when config allows it, so 5 March 1990 shows as "5 March" otherwise. With
     * no context the text is set but the colour is left as it was.
     */
    private fun display(date: LocalDate?) {
        if (date == null) {
            requireView().findViewById<TextView>(R.id.textViewBirthday).text = "Your Birthday"
            requireView().findViewById<TextView>(R.id.textViewBirthday).setTextColor(context?.getThemeColor(R.attr.textMedium) ?: return)
        } else {
            val fmt: DateTimeFormatter =
                    if (Config.standard.profile.birthdays.year) DateTimeFormat.mediumDate()
                    else DateTimeFormat.forPattern("d MMMM")
            requireView().findViewById<TextView>(R.id.textViewBirthday).text = fmt.print(date)
            requireView().findViewById<TextView>(R.id.textViewBirthday).setTextColor(context?.getThemeColor(R.attr.textDark) ?: return)
        }
    }

    /**
     * Updates the label and the stored date together, so the text always shows the date putDetails
     * will send.
     */
    private val onDateSelectedListener: (LocalDate) -> Unit = { date ->
        display(date)
        selectedBirthday = date
    }

    private val birthdayListener = View.OnClickListener {
        // Opens on the date picked in this screen, else the saved date of birth, else no date.
        val birthdayFragment = BirthdayPickerFragment.newInstance(selectedBirthday ?: SessionData.user?.dateOfBirth)
        birthdayFragment.onDateSelectedListener = onDateSelectedListener

        // With no fragment manager the picker is not shown.
        birthdayFragment.show(fragmentManager ?: return@OnClickListener, "birthdayPicker")
    }

    fun validate(): Boolean {
        val invalidName = !TextValidator(3).check(requireView().findViewById<EditText>(R.id.editTextName))
        val invalidDepartment = requireView().findViewById<Spinner>(R.id.spinnerDepartment).selectedItem !is Department

        // Merges both failures into one message; an empty string stands for valid input.
        val error = when {
            invalidName && invalidDepartment -> "Please enter your full name and select your department"
            invalidName -> "Please enter your full name"
            invalidDepartment -> "Please select your department"
            else ->  ""
        }

        if (error.isNotEmpty()) { Snack.show(requireView(), error) }

        return error.isEmpty()
    }

    private fun refresh() {
        // A failed fetch leaves the current list as it is, but the spinner's visibility is still
        // worked out again below.
        Network.locations.get { (locations) ->
            if (locations != null) {
                this.locations.clear()
                this.locations.addAll(locations)
                locationAdapter.notifyDataSetChanged()

                // Reselects the user's saved location now that the list has entries.
                displayLocation(SessionData.user?.locationId)
            }

            // One location hides the spinner; two or more show it only while locations are enabled
            // in config.
            view?.findViewById<Spinner>(R.id.spinnerLocation)?.visibility =
                    if (this.locations.size > 1 && Config.standard.locations.isActive) View.VISIBLE
                    else View.GONE
        }
    }

    fun displayLocation(locationId: String?) {
        // A null or unknown id returns without changing anything, so the spinner keeps its current
        // selection.
        val location = locations.firstOrNull() { it.id == locationId } ?: return

        view?.findViewById<Spinner>(R.id.spinnerLocation)?.setSelection(locations.indexOf(location))
    }

    companion object {
        fun newInstance(): WelcomeNameFragment {
            return WelcomeNameFragment()
        }
    }
}
