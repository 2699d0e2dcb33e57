/*
 * Lets the user create a new location, or edit one that arrives as CBOR bytes in the fragment
 * arguments. The form can be filled in by hand or from a Places autocomplete screen, whose result
 * is split into address, postcode and country. Saving validates the fields first. If a place was
 * picked, it then checks whether the postcode or country were edited afterwards and asks whether
 * to keep the picked coordinates. submitLocation posts a new location or puts an update, depending
 * on whether one was passed in, then hands the returned location to listener and unwinds.
 */
package uk.valledor.nomify.fragments.more

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import androidx.appcompat.app.AlertDialog

import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode

import kotlinx.android.synthetic.main.fragment_location_edit.view.*
import kotlinx.serialization.cbor.Cbor

import uk.valledor.nomify.R
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.models.core.Country
import uk.valledor.nomify.models.core.Location
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.utilities.Countries
import uk.valledor.nomify.utilities.Params
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.TextValidator
import uk.valledor.nomify.utilities.errorMessage

class LocationEditFragment : BaseFragment() {

    /**
     * Decoded in onCreate. A null value means create mode, which changes the bar title, makes the
     * address fields required and chooses post over put.
     */
    var location: Location? = null
    /**
     * The last place picked from autocomplete. Its coordinates are sent on submit unless the user
     * discards them in the mismatch dialog, which clears this field.
     */
    var place: Place? = null
    /**
     * Called with the server's saved location just before the fragment unwinds.
     */
    var listener: ((Location) -> Unit)? = null

    lateinit var countryAdapter: ArrayAdapter<Country>

    /**
     * Requests address components because the postcode and country extensions read them; the
     * result comes back in onActivityResult under Params.LOCATION_REQUEST.
     */
    private val searchClickListener = View.OnClickListener {
        val fields = listOf(Place.Field.ADDRESS, Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS_COMPONENTS)
        val intent = Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields)
            .build(requireContext())
        startActivityForResult(intent, Params.LOCATION_REQUEST)
    }

    private val addressVisibilityListener = View.OnClickListener {
        // Toggles the whole manual address block by reading the current visibility of its label
        // alone.
        setAddressVisibility(if (requireView().textViewAddress.visibility == View.VISIBLE) View.GONE else View.VISIBLE)
    }

    override val barConfig: CustomBarConfig
        get() {
            // let yields a non-null string whenever location is set, so the elvis branch only
            // applies in create mode.
            val title = location?.let { "Edit Location" } ?: "Create Location"

            return CustomBarConfig(
                title = title,
                leftIcon = R.drawable.ic_arrow_left,
                rightText = "Save",
                leftListener = View.OnClickListener { baseActivity?.unwindFragment() },
                rightListener = View.OnClickListener { save() }
            )
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before the view exists, so display in onViewCreated can show the decoded location.
        arguments?.let {
            it.getByteArray(LOCATION)?.let { data -> location = Cbor.decodeFromByteArray(Location.serializer(), data) }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_location_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().buttonManualAddress.setOnClickListener(addressVisibilityListener)
        requireView().buttonSearch.setOnClickListener(searchClickListener)

        // Starts hidden. display(place) reopens it after a pick, but display(location) does not,
        // so an edited location's address stays collapsed until the button is pressed.
        setAddressVisibility(View.GONE)

        // Adapter positions equal Countries.all indexes, which both display overloads rely on for
        // setSelection.
        countryAdapter = ArrayAdapter(view.context, android.R.layout.simple_spinner_item, Countries.all)
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().spinnerCountry.adapter = countryAdapter

        display(location)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Params.LOCATION_REQUEST && resultCode == Activity.RESULT_OK) {
            // A null intent is ignored and does not clear an earlier place.
            data ?: return

            val place = Autocomplete.getPlaceFromIntent(data)
            this.place = place
            display(place)
        }
    }

    private fun setAddressVisibility(visibility: Int) {
        requireView().textViewAddress.visibility = visibility
        requireView().editTextAddress.visibility = visibility
        requireView().textViewPostcode.visibility = visibility
        requireView().editTextPostcode.visibility = visibility
        requireView().textViewCountry.visibility = visibility
        requireView().spinnerCountry.visibility = visibility

        // The label follows the state so the same listener works as a toggle.
        requireView().buttonManualAddress.text = if (visibility == View.VISIBLE) {
            "Hide Address"
        } else {
            "Enter Manually"
        }
    }

    private fun display(location: Location?) {
        // A null location clears the text fields and unticks default. The spinner keeps its
        // current selection when no iso2 matches.
        requireView().editTextName.setText(location?.name)
        requireView().editTextDescription.setText(location?.description)
        requireView().editTextAddress.setText(location?.address)
        requireView().editTextPostcode.setText(location?.postcode)

        // Stored locations are matched by iso2 code, while picked places are matched by country
        // name.
        val countryIndex = Countries.all.indexOfFirst { it.iso2 == location?.country?.iso2 }.takeIf { it != -1 }
        countryIndex?.let { requireView().spinnerCountry.setSelection(it) }
        requireView().checkBoxDefault.isChecked = location?.isDefault ?: false
    }

    private fun display(place: Place) {
        // Name and description are left as typed; only the address, postcode and country are
        // overwritten.
        val postcode = place.postcode

        var address = place.address
        // Cut the postcode and everything after it off the address line
        if (!postcode.isNullOrEmpty()) {
            address?.also { fullAddress ->
                val stripAddressIndex = fullAddress.indexOf(postcode).takeIf { it != -1 }
                stripAddressIndex?.let { address = fullAddress.removeRange(stripAddressIndex..fullAddress.lastIndex).trim().removeSuffix(",") }
            }
        }

        requireView().editTextAddress.setText(address)
        requireView().editTextPostcode.setText(postcode)

        // When no country name matches, the previous selection is kept.
        val countryIndex = Countries.all.indexOfFirst { it.name == place.country }.takeIf { it != -1 }
        countryIndex?.let { requireView().spinnerCountry.setSelection(it) }

        setAddressVisibility(View.VISIBLE)
    }

    private fun save() {
        // checkAddressMatches may show a dialog and return false; the dialog's buttons then call
        // submitLocation themselves.
        if (validate() && checkAddressMatches()) {
            submitLocation(true)
        }
    }

    private fun submitLocation(useSelectedLocation: Boolean) {
        requireView().progressBar.visibility = View.VISIBLE

        // Copied into a local so the smart cast to non-null holds inside the else branch.
        val location = location
        // Coordinates are null when the flag is false or no place was picked, so no position is
        // sent.
        val latitude = if (useSelectedLocation) place?.latLng?.latitude else null
        val longitude = if (useSelectedLocation) place?.latLng?.longitude else null

        if (location == null) {
            Network.locations.post(requireView().editTextName.text.toString(),
                requireView().editTextDescription.text.toString(),
                requireView().editTextAddress.text.toString(),
                requireView().editTextPostcode.text.toString(),
                (requireView().spinnerCountry.selectedItem as? Country)?.iso2, latitude, longitude,
                requireView().checkBoxDefault.isChecked) {
                // Uses view? rather than requireView because the fragment may have lost its view
                // by the time the response arrives.
                view?.progressBar?.visibility = View.GONE
                when (it.result) {
                    // A null result counts as failure; the server's error is shown, or a generic
                    // create message if there is none.
                    null -> { Snack.show(view, it.error ?: errorMessage("create", "location")) }
                    else -> {
                        listener?.invoke(it.result)
                        baseActivity?.unwindFragment()
                    }
                }
            }
        } else {
            Network.locations.put(location.id,
                requireView().editTextName.text.toString(),
                requireView().editTextDescription.text.toString(),
                requireView().editTextAddress.text.toString(),
                requireView().editTextPostcode.text.toString(),
                (requireView().spinnerCountry.selectedItem as? Country)?.iso2, latitude, longitude,
                requireView().checkBoxDefault.isChecked) {
                view?.progressBar?.visibility = View.GONE
                when (it.result) {
                    null -> { Snack.show(view, it.error ?: errorMessage("update", "location")) }
                    else -> {
                        listener?.invoke(it.result)
                        baseActivity?.unwindFragment()
                    }
                }
            }
        }
    }

    private fun validate(): Boolean {
        var errorMessage = ""
        // Address, postcode and country are required only when creating; an edit may leave them
        // short or empty.
        val needAddress = location == null

        val validator = TextValidator(2)

        if (!validator.check(requireView().editTextName)) {
            errorMessage += "Please enter a location name\n"
        }

        if (!validator.check(requireView().editTextAddress) && needAddress) {
            errorMessage += "Please enter an address\n"
        }

        if (!validator.check(requireView().editTextPostcode) && needAddress) {
            errorMessage += "Please enter a postcode\n"
        }

        if (requireView().spinnerCountry.selectedItem == null && needAddress) {
            errorMessage += "Please select your country\n"
        }

        // Messages are separated by newlines and trim drops the last one. An empty string means
        // every check passed.
        errorMessage = errorMessage.trim()

        if (errorMessage.isNotEmpty()) {
            Snack.show(view, errorMessage)
        }

        return errorMessage.isEmpty()
    }

    fun checkAddressMatches(): Boolean {
        // With no picked place there are no coordinates to protect, so the save goes ahead at
        // once.
        place?.let { place ->
            val postcodeFieldUnchanged = requireView().editTextPostcode.text.toString() == place.postcode
            val countrySelectionUnchanged = (requireView().spinnerCountry.selectedItem as? Country)?.name == place.country
            if (postcodeFieldUnchanged && countrySelectionUnchanged) { return true }
            // Without a context the dialog cannot be shown, and nothing is submitted.
            val activityContext = context ?: return false

            AlertDialog.Builder(activityContext).apply {
                this.setMessage("You've changed some details from the location you selected, would you like to keep the position on the map?")
                this.setNeutralButton("Discard") { dialog: DialogInterface, button: Int ->
                    this@LocationEditFragment.place = null
                    submitLocation(false)
                }
                this.setPositiveButton("Keep") { dialog: DialogInterface, button: Int ->
                    submitLocation(true)
                }
                this.show()
            }

            // The save now waits for the user's choice in the dialog.
            return false
        }

        return true
    }

    companion object {
        private const val LOCATION = "location"

        fun newInstance() = LocationEditFragment()

        /**
         * The location is encoded as CBOR under LOCATION and decoded with the same serializer in
         * onCreate.
         */
        fun newInstance(location: Location) = LocationEditFragment().also {
            it.arguments = Bundle().apply {
                val locationBytes = Cbor.encodeToByteArray(Location.serializer(), location)
                this.putByteArray(LOCATION, locationBytes)
            }
        }
    }
}
