/*
 * Lets the user edit a profile that `newInstance` passes in as CBOR bytes. It fills a form with
 * name, phone, email, department, location and birthday, and sends the edits through
 * `Network.profile.putDetails` when the bar's Save is tapped. `onCreate` decodes the user before
 * any view work, so `onViewCreated` can build the spinner adapters and then call `display` and
 * `refresh`; `refresh` loads locations asynchronously into the shared `locations` list behind
 * `locationAdapter`. Avatar changes and birthday picks arrive through listener lambdas: the avatar
 * updates `user` at once, while a picked birthday waits in `selectedBirthday` until save. On
 * success the edited user replaces `SessionData.user` when it is the session's own user, is passed
 * to `listener`, and the fragment pops itself.
 */
package uk.valledor.nomify.fragments.profile

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import kotlinx.serialization.cbor.Cbor
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat
import uk.valledor.nomify.R
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.fragments.BirthdayPickerFragment
import uk.valledor.nomify.models.core.Avatar
import uk.valledor.nomify.models.core.Location
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.network.SessionData
import uk.valledor.nomify.utilities.AvatarSelectionHelper
import uk.valledor.nomify.utilities.Names
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.PicassoHelper
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.errorMessage
import com.makeramen.roundedimageview.RoundedImageView

class ProfileEditFragment : BaseFragment() {
    lateinit var user: User
    var listener: ((User) -> Unit)? = null
    /**
     * Read once when the fragment is constructed. Spinner names are built from this list and
     * `save` matches the selected name back to it, so a department with a null name shows as blank
     * text.
     */
    private val departments = SessionData.departments ?: listOf()
    /**
     * Backing list of `locationAdapter`. `refresh` changes it in place rather than replacing it,
     * so the adapter sees the new items after `notifyDataSetChanged`.
     */
    private val locations = mutableListOf<Location>()
    private lateinit var departmentAdapter: ArrayAdapter<String>
    private lateinit var locationAdapter: ArrayAdapter<Location>
    /**
     * Holds only a birthday picked in this session. Null means nothing was picked; `save` then
     * sends null and keeps the user's previous `dateOfBirth` locally.
     */
    var selectedBirthday: LocalDate? = null

    override val barConfig: CustomBarConfig = CustomBarConfig(
            title = "Edit Profile",
            backIcon = R.drawable.ic_arrow_left,
            rightText = "Save",
            backListener = View.OnClickListener { this@ProfileEditFragment.fragmentManager?.popBackStack() },
            rightListener = View.OnClickListener { save() }
    )

    /**
     * Lazy because it needs `baseActivity` and the decoded `user`, which don't exist at
     * construction. First access in `onViewCreated` or `onActivityResult` creates it.
     */
    private val avatarSelectionHelper by lazy {
        AvatarSelectionHelper(
                baseActivity!!,
                this,
                avatarChangeListener,
                user
        )
    }

    /**
     * Opens the picker at the pending pick if there is one, else at the stored birthday. The click
     * does nothing if `fragmentManager` is null.
     */
    private val birthdayListener = View.OnClickListener {
        BirthdayPickerFragment.newInstance(
                selectedBirthday ?: user.dateOfBirth
        )
                .also { it.onDateSelectedListener = onDateSelectedListener }
                .show(this.fragmentManager ?: return@OnClickListener, "birthdayPicker")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Throws if the fragment was not built through `newInstance`, because the argument bytes
        // are force-unwrapped.
        user = Cbor.decodeFromByteArray(User.serializer(), requireArguments().getByteArray(ARG_PROFILE)!!)
    }

    override fun onResume() {
        super.onResume()
        NomAnalytics.setScreenName(this, "ProfileEditFragment")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_edit_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val context = view.context
        // Names keep the order of `departments`, so spinner positions match list indices.
        val departmentNames = mutableListOf<String>().also { list -> departments.forEach { list.add(it.name ?: "") } }
        departmentAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, departmentNames).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        locationAdapter = ArrayAdapter(view.context, android.R.layout.simple_spinner_item, locations).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        view.findViewById<Spinner>(R.id.spinnerDepartment).adapter = departmentAdapter
        view.findViewById<Spinner>(R.id.spinnerLocation).adapter = locationAdapter
        view.findViewById<RoundedImageView>(R.id.imageViewUser).setOnClickListener(avatarSelectionHelper.avatarButtonListener)
        view.findViewById<TextView>(R.id.textViewBirthday).setOnClickListener(birthdayListener)

        // The label copies the field's visibility in the next line, so both hide together.
        view.findViewById<TextView>(R.id.textViewBirthday).visibility = if (Config.standard.profile.birthdays.isActive) View.VISIBLE else View.GONE
        view.findViewById<TextView>(R.id.textViewBirthdayLabel).visibility = view.findViewById<TextView>(R.id.textViewBirthday).visibility

        view.findViewById<EditText>(R.id.editTextEmail).visibility = if (!Config.standard.profile.permissions.editEmail) View.GONE else View.VISIBLE
        view.findViewById<TextView>(R.id.textViewEmail).visibility = view.findViewById<EditText>(R.id.editTextEmail).visibility

        // Must run after the adapters are set, because `display` reads `departmentAdapter` to find
        // the department's position.
        display(user)
        refresh()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Avatar chooser results are handed to the helper along with the request code.
        avatarSelectionHelper.onActivityResult(requestCode, resultCode, data)
    }

    private fun save() {
        view!!.findViewById<MaterialProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        val names = Names(view!!.findViewById<EditText>(R.id.editTextName).text.toString())

        // The department is matched by name, so when two departments share a name the first in the
        // list is chosen.
        val department = departments.firstOrNull { view!!.findViewById<Spinner>(R.id.spinnerDepartment).selectedItem.toString() == it.name }

        val phone = view!!.findViewById<EditText>(R.id.editTextPhone).text?.toString()

        // A hidden location spinner (fewer than two locations, or locations turned off) sends a
        // null `locationId` rather than whatever item is selected.
        val locationId = view!!.findViewById<Spinner>(R.id.spinnerLocation).let {
            if (it.visibility != View.VISIBLE)
                return@let null
            val location = it.selectedItem as? Location ?: return@let null
            return@let location.id
        }

        // When email editing is off, null is sent and the local email is left unchanged on
        // success.
        val email = if (Config.standard.profile.permissions.editEmail)
            view!!.findViewById<EditText>(R.id.editTextEmail).text?.toString()
        else null

        Network.profile.putDetails(
            user.id,
            names.firstname,
            names.lastname,
            department?.id,
            null,
            phone,
            locationId,
            selectedBirthday,
            email
        ) { networkResult ->
            view?.findViewById<MaterialProgressBar>(R.id.progressBar)?.visibility = View.GONE
            if (networkResult.isSuccess) {
                user.firstname = names.firstname
                user.lastname = names.lastname
                user.department = department
                user.phone = phone
                user.locationId = locationId
                // Keeps the previous birthday when none was picked, matching the null that was
                // sent.
                user.dateOfBirth = selectedBirthday ?: user.dateOfBirth
                if (email != null)
                    user.email = email
                // Replaces the session user only when the edited profile is the session's own.
                if (user.id == SessionData.user?.id)
                    SessionData.user = user
                listener?.invoke(user)
                fragmentManager?.popBackStack()
                NomAnalytics.logProfileUpdate(context, user.id == SessionData.user?.id)
            } else Snack.show(view, networkResult.error ?: errorMessage("update", "profile"))
        }
    }

    private fun display(profile: User) {
        // Returns early, filling nothing, if the view is gone.
        PicassoHelper.load(profile.avatar, view?.findViewById<RoundedImageView>(R.id.imageViewUser) ?: return)
        view?.findViewById<EditText>(R.id.editTextName)?.setText(profile.name, TextView.BufferType.EDITABLE)
        view?.findViewById<EditText>(R.id.editTextPhone)?.setText(profile.phone, TextView.BufferType.EDITABLE)
        view?.findViewById<EditText>(R.id.editTextEmail)?.setText(profile.email, TextView.BufferType.EDITABLE)
        // The department is selected by looking up its name among the adapter's strings.
        val position = departmentAdapter.getPosition(profile.department?.name)
        view?.findViewById<Spinner>(R.id.spinnerDepartment)?.setSelection(position)
        display(profile.dateOfBirth)
    }

    private fun display(birthday: LocalDate?) {
        if (birthday == null) {
            view?.findViewById<TextView>(R.id.textViewBirthday)?.text = null
            return
        }
        // With years shown, the locale's medium date style is used. Otherwise only day and month
        // print, so 7 March 1990 shows as "7 March".
        val formatter = when (Config.standard.profile.birthdays.year) {
            true -> DateTimeFormat.mediumDate()
            else -> DateTimeFormat.forPattern("d MMMM")
        }
        view?.findViewById<TextView>(R.id.textViewBirthday)?.text = formatter.print(birthday)
    }

    private fun refresh() {
        Network.locations.get {
            val result = it.result
            // On a failed fetch the previous list stays, but the visibility below is still
            // recomputed.
            if (result != null) {
                locations.clear()
                locations.addAll(result)
                locationAdapter.notifyDataSetChanged()
                // Selection has to come after the adapter is notified, or the index would point
                // past the items the spinner knows.
                displayLocation(user.locationId)
            }
            // A single location hides the spinner; `save` then sends a null location.
            view?.findViewById<Spinner>(R.id.spinnerLocation)?.visibility = if (locations.size > 1 && Config.standard.locations.isActive) View.VISIBLE else View.GONE
            view?.findViewById<TextView>(R.id.textViewLocation)?.visibility = view?.findViewById<Spinner>(R.id.spinnerLocation)?.visibility ?: return@get
        }
    }

    fun displayLocation(locationId: String?) {
        // Leaves the selection unchanged when no location has this id.
        val index = locations.indexOfFirst { it.id == locationId }
        if (index == -1)
            return
        view?.findViewById<Spinner>(R.id.spinnerLocation)?.setSelection(index)
    }

    /**
     * An avatar change reaches `listener` at once, without waiting for save, and then redraws the
     * form from `user`.
     */
    private val avatarChangeListener: (Avatar) -> Unit = { avatar ->
        user.avatar = avatar
        listener?.invoke(user)
        display(user)
    }

    /**
     * Shown immediately but stored only in `selectedBirthday`, which takes effect on save.
     */
    private val onDateSelectedListener: (LocalDate) -> Unit = {
        display(it)
        selectedBirthday = it
    }

    companion object {
        private const val ARG_PROFILE = "profile"

        /**
         * Serializes the user to CBOR in the arguments bundle, which `onCreate` decodes. The
         * fragment therefore edits its own decoded copy, not the caller's object.
         */
        fun newInstance(user: User): ProfileEditFragment {
            val fragment = ProfileEditFragment()
            val args = Bundle()
            val bytes = Cbor.encodeToByteArray(User.serializer(), user)
            args.putByteArray(ARG_PROFILE, bytes)
            fragment.arguments = args
            return fragment
        }
    }
}
