/*
 * A fragment screen that either creates a nomination for a user or edits or deletes an existing
 * nomination. One of the two factories stores its model as CBOR bytes in the arguments, and
 * onCreate decodes them into nomination and user. onViewCreated then wires the views, applies the
 * visibility and permission flags from Config.standard.nominations, fills in the current values
 * and loads the awards into the spinner asynchronously. The bar's Save action runs submit, which
 * validates the form and then POSTs or PUTs. The delete button sends a DELETE. Network callbacks
 * reach views through the nullable view property.
 */
package uk.valledor.nomify.fragments.nominations

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton

import com.makeramen.roundedimageview.RoundedImageView

import kotlinx.serialization.cbor.Cbor

import me.zhanghai.android.materialprogressbar.MaterialProgressBar

import uk.valledor.nomify.R
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.extensions.showProfile
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.models.nominations.Award
import uk.valledor.nomify.models.nominations.Nomination
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.PicassoHelper
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.errorMessage

class NominateFragment : BaseFragment() {

    /**
     * Null means a new nomination is being created. Non-null means an existing one is being
     * edited, which changes the bar title, the permission checks and which request submit sends.
     */
    var nomination: Nomination? = null
    /**
     * Assigned in onCreate from the nomination's recipient or from the ARG_USER bytes. One of the
     * two arguments must be present, otherwise the first read throws
     * UninitializedPropertyAccessException.
     */
    lateinit var user: User
    /**
     * Empty until getAwards answers. It is kept in the same order as the names in awardAdapter, so
     * a spinner position indexes straight into this list.
     */
    var awards: List<Award> = listOf()

    private lateinit var awardAdapter: ArrayAdapter<String>
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { args ->
            val nominationBytes = args.getByteArray(ARG_NOMINATION)
            if (nominationBytes != null) {
                nomination = Cbor.decodeFromByteArray(Nomination.serializer(), nominationBytes)
                // When both arguments are present, the ARG_USER value read below replaces this
                // recipient.
                user = nomination!!.recipient
            }

            val userBytes = args.getByteArray(ARG_USER)
            if (userBytes != null) {
                user = Cbor.decodeFromByteArray(User.serializer(), userBytes)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        NomAnalytics.setScreenName(this, "NominateFragment")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_nominate, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter starts with no entries and is filled once the awards response arrives.
        awardAdapter = ArrayAdapter(view.context, android.R.layout.simple_spinner_item, ArrayList<String>()).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        requireView().findViewById<Spinner>(R.id.spinnerAward).adapter = awardAdapter
        requireView().findViewById<AppCompatButton>(R.id.buttonDelete).setOnClickListener(deleteClickListener)
        // Editability is decided once, when the view is created. If the permission or date result
        // changes while the screen is open, these fields are not updated.
        requireView().findViewById<EditText>(R.id.editTextDescription).isFocusable = isNominationSaveAllowed()
        requireView().findViewById<Spinner>(R.id.spinnerAward).isEnabled = isNominationSaveAllowed()
        requireView().findViewById<RoundedImageView>(R.id.imageViewUser).setOnClickListener {
            context?.showProfile(user)
        }

        // handleConfig runs before the display calls. At this point awards is still empty, so
        // display(nomination) selects no award, and the award is selected again after loading.
        handleConfig()
        display(nomination)
        display(user)

        // The error half of the result is ignored. If the response is null, the spinner stays
        // empty, and validate will block saving while the award picker is shown.
        Network.nominations.getAwards { (maybeAwards, _) ->
            if (maybeAwards != null) {
                awards = maybeAwards
                awardAdapter.clear()
                awardAdapter.addAll(awards.map { it.name })
                nomination?.award?.let {
                    display(it)
                }
            }
        }
    }

    private fun handleConfig() {
        val config = Config.standard.nominations

        requireView().findViewById<Spinner>(R.id.spinnerAward).visibility = if (config.show.award) { View.VISIBLE } else { View.GONE }
        requireView().findViewById<TextView>(R.id.textViewAward).visibility = if (config.show.award) { View.VISIBLE } else { View.GONE }
        requireView().findViewById<TextView>(R.id.textViewDescription).visibility = if (config.show.nomination) { View.VISIBLE } else { View.GONE }
        requireView().findViewById<EditText>(R.id.editTextDescription).visibility = if (config.show.nomination) { View.VISIBLE } else { View.GONE }
        requireView().findViewById<TextView>(R.id.textViewDescription).text = config.labels.nomination

        // A new nomination has a null id, which isNullOrEmpty treats as empty, so the delete
        // button only appears for a saved nomination and only when delete permission is set.
        requireView().findViewById<AppCompatButton>(R.id.buttonDelete).visibility = if (config.permissions.delete && !nomination?.id.isNullOrEmpty()) { View.VISIBLE } else { View.GONE }
    }

    private fun isNominationSaveAllowed(): Boolean {
        val config = Config.standard.nominations
        // Taken together with mayEdit: a new nomination needs create permission and an existing
        // one needs edit permission. For example, editing with edit=false gives mayEdit false, so
        // saving is refused even inside the date window.
        val maySave = (nomination == null && config.permissions.create) || nomination != null
        val mayEdit = (nomination != null && config.permissions.edit) || nomination == null

        return config.date.isWithinDates() && maySave && mayEdit
    }

    /**
     * Computed on every read, so the title and the Save text follow the current nomination and
     * permissions. rightText is null when saving isn't allowed, but rightListener is still set to
     * submit.
     */
    override val barConfig get() = CustomBarConfig(title = if (nomination == null) "Nominate!" else "Your Nomination", leftIcon = R.drawable.ic_arrow_left, leftListener = { baseActivity?.unwindFragment() }, rightText = if (isNominationSaveAllowed()) "Save" else null, rightListener = {
        submit()
    })

    private fun display(nomination: Nomination?) {
        // For a new nomination this receives null, which leaves the description empty.
        requireView().findViewById<EditText>(R.id.editTextDescription).setText(nomination?.description)
        nomination?.award?.let { display(it) }
    }

    private fun display(award: Award) {
        // Awards are matched by id rather than by object identity. The result is -1 when awards
        // haven't loaded or the award isn't in the list, and the current selection is then left
        // alone.
        val index = awards.indexOfFirst { award.id == it.id }
        if(index != -1) {
            view?.findViewById<Spinner>(R.id.spinnerAward)?.setSelection(index)
        }
    }

    private fun display(user: User?) {
        PicassoHelper.load(user?.avatar, requireView().findViewById<RoundedImageView>(R.id.imageViewUser))
        requireView().findViewById<TextView>(R.id.textViewName).text = user?.name
        requireView().findViewById<TextView>(R.id.textViewDepartment).text = user?.department?.name
    }

    private fun submit() {
        if (!validate()) {
            return
        }

        (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(requireView().findViewById<EditText>(R.id.editTextDescription).windowToken, 0)

        // This relies on the adapter holding award names in the same order as awards. Spinner
        // position N is awards[N]. With no award at the position (the picker hidden by config, or
        // the awards not loaded yet), an edit keeps its award and a new nomination has none.
        val selectedAward = awards.getOrNull(requireView().findViewById<Spinner>(R.id.spinnerAward).selectedItemPosition) ?: nomination?.award

        requireView().findViewById<MaterialProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        if (nomination == null) {
            // A new nomination is sent with an empty id.
            val nomination = Nomination(id = "", recipient = user, award = selectedAward, description =  requireView().findViewById<EditText>(R.id.editTextDescription).text.toString())
            Network.nominations.post(nomination) { (nomination, error) ->
                Log.i("@NominateFragment", "Nomination POST response received: $nomination, $error")
                view?.findViewById<MaterialProgressBar>(R.id.progressBar)?.visibility = View.GONE
                // The response nomination shadows the outer one. A null value means the request
                // failed, and the generic save message is shown if the server gave no error text.
                if (nomination == null) {
                    Snack.show(view, error ?: errorMessage("save", "nomination"))
                } else {
                    NomAnalytics.logNomination(context, nomination)
                    // A successful create returns to the root fragment, while a successful edit or
                    // delete goes back one level.
                    baseActivity?.unwindToRootFragment()
                }
            }
        } else {
            nomination?.let {
                // The held nomination is changed in place before the PUT, so if the request fails
                // it keeps the edited award and description.
                it.award = selectedAward
                it.description = requireView().findViewById<EditText>(R.id.editTextDescription).text.toString()
                Network.nominations.put(it) { (success, error) ->
                    Log.i("@NominateFragment", "Nomination PUT response received: $success, $error")
                    view?.findViewById<MaterialProgressBar>(R.id.progressBar)?.visibility = View.GONE
                    // Comparing with true also treats a null success as a failure.
                    if (success == true) {
                        baseActivity?.unwindFragment()
                    } else {
                        Snack.show(view, error ?: errorMessage("save", "nomination"))
                    }
                }
            }
        }
    }

    private fun validate(): Boolean {
        var errors = ""

        // selectedItem is null while the adapter is empty. This check applies only when the award
        // picker is shown.
        if (requireView().findViewById<Spinner>(R.id.spinnerAward).selectedItem == null && Config.standard.nominations.show.award) {
            errors += "Please select an award.\n"
        }

        // Text made only of whitespace counts as empty.
        if (requireView().findViewById<EditText>(R.id.editTextDescription).text.trim().count() == 0 && Config.standard.nominations.show.nomination) {
            errors += "Please enter a reason for your nomination.\n"
        }

        // Trimming drops the final newline. If both checks fail, the snackbar shows two lines, and
        // if neither fails the string becomes empty and validation passes.
        errors = errors.trim()
        if (errors.count() > 0) {
            Snack.show(requireView(), errors)
        }

        return errors.isEmpty()
    }

    private val deleteClickListener = View.OnClickListener {
        // The button is normally hidden when there is no saved nomination, and this guard also
        // makes the later !! safe.
        if (nomination == null) return@OnClickListener
        
        requireView().findViewById<MaterialProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        Network.nominations.delete(nomination!!.id) { (success, error) ->
            view?.findViewById<MaterialProgressBar>(R.id.progressBar)?.visibility = View.GONE
            if (success == true) {
                baseActivity?.unwindFragment()
            } else {
                Snack.show(view, error ?: errorMessage("delete", "nomination"))
            }
        }
    }

    companion object {
        private const val ARG_NOMINATION = "nomination"
        private const val ARG_USER = "user"
        
        /**
         * Creates a new nomination for this user.
         */
        fun newInstance(user: User) =
            NominateFragment().apply {
                arguments = Bundle().apply {
                    val bytes = Cbor.encodeToByteArray(User.serializer(), user)
                    putByteArray(ARG_USER, bytes)
                }
            }

        /**
         * Edits an existing nomination. Its recipient becomes the displayed user in onCreate.
         */
        fun newInstance(nomination: Nomination) =
            NominateFragment().apply {
                arguments = Bundle().apply {
                    val bytes = Cbor.encodeToByteArray(Nomination.serializer(), nomination)
                    putByteArray(ARG_NOMINATION, bytes)
                }
            }
    }
}
