/*
 * Shows and edits an admin's company settings: name, main image, alternate logo, colour theme and
 * holiday rules. onViewCreated wires the spinners and image pickers, then handleConfig hides whole
 * sections by feature flag, displayCompany fills the fields from SessionData and Config.standard,
 * and refresh loads the theme list in the background. save runs validate, then sends only the
 * values that differ from the stored ones. Up to three requests go out, and they share one
 * MultipleResultHandler whose callback hides the progress bar and shows one snackbar. Each
 * request's own handler writes successful results back into SessionData or Config.standard.
 */
package uk.valledor.nomify.fragments.admin

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox

import com.makeramen.roundedimageview.RoundedImageView

import java.io.InputStream
import java.util.Locale

import me.zhanghai.android.materialprogressbar.MaterialProgressBar

import uk.valledor.nomify.R
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.config.StandardConfig
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.models.internal.NetworkResult
import uk.valledor.nomify.models.misc.ThemeSettings
import uk.valledor.nomify.network.MultipleResultHandler
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.network.SessionData
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.Params
import uk.valledor.nomify.utilities.PicassoHelper
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.TextValidator
import uk.valledor.nomify.utilities.errorMessage

class CompanySettingsFragment : BaseFragment() {

    /**
     * Filled only by refresh and empty until that fetch returns. Its order matches themeAdapter's
     * entries, so a theme spinner position is also an index into this list.
     */
    var themes: List<ThemeSettings> = listOf()
    /**
     * A holiday spinner position is an index into this list, and the stored value is the month
     * number. For example, position 3 is April, which is stored as 4.
     */
    private val months = listOf(
        Month("January", 1),
        Month("February", 2),
        Month("March", 3),
        Month("April", 4),
        Month("May", 5),
        Month("June", 6),
        Month("July", 7),
        Month("August", 8),
        Month("September", 9),
        Month("October", 10),
        Month("November", 11),
        Month("December", 12)
    )

    private val saveListener = View.OnClickListener {
        save()
    }

    /**
     * The left icon unwinds back to the previous fragment, and the right "Save" text runs save().
     */
    override val barConfig = CustomBarConfig(title = "Company Settings", leftIcon = R.drawable.ic_arrow_left, leftListener = View.OnClickListener { baseActivity?.unwindFragment() }, rightText = "Save", rightListener = saveListener)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_company_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RoundedImageView>(R.id.imageView).setOnClickListener(imageClickListener)
        // The theme adapter starts empty; refresh fills it once themes arrive.
        themeAdapter = ArrayAdapter(view.context, android.R.layout.simple_spinner_item, mutableListOf())
        themeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinnerTheme).adapter = themeAdapter
        requireView().findViewById<Spinner>(R.id.spinnerTheme).onItemSelectedListener = themeSelectedListener

        // The month names keep the order of months, so the spinner and the list agree position for
        // position.
        holidayMonthAdapter = ArrayAdapter(view.context, android.R.layout.simple_spinner_item, months.map { it.name })
        holidayMonthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.spinnerHolidayStart).adapter = holidayMonthAdapter

        requireView().findViewById<ImageView>(R.id.imageViewAltLogo).setOnClickListener(altImageClickListener)

        // The adapters are attached above, before displayCompany sets the holiday selection.
        // refresh returns at once and picks the theme later, from its callback.
        handleConfig()
        displayCompany()
        refresh()
    }

    private fun displayCompany() {
        requireView().findViewById<EditText>(R.id.editTextTitle).setText(SessionData.company?.name)
        PicassoHelper.load(SessionData.company?.image, requireView().findViewById(R.id.imageView), R.drawable.company_placeholder)

        val startingMonth = Config.standard.holiday.start.month
        // If the stored month is not one of 1 to 12, indexOfFirst gives -1 and the spinner falls
        // back to January at position 0.
        requireView().findViewById<Spinner>(R.id.spinnerHolidayStart).setSelection(months.indexOfFirst { it.month == startingMonth }.let { if (it == -1) 0 else it })
        requireView().findViewById<EditText>(R.id.editTextHolidayRollover).setText(Config.standard.holiday.rollover.max.toString())
        requireView().findViewById<AppCompatCheckBox>(R.id.checkboxHolidayOverbooking).isChecked = Config.standard.holiday.allowOverbooking

        // it may be null here, so the load needs both the feature flag and a logo to be present;
        // otherwise the view keeps its layout image.
        SessionData.company?.logoTwo.let {
            if (Config.standard.feed.show.logoTwo && it != null) {
                PicassoHelper.load(it, requireView().findViewById(R.id.imageViewAltLogo), null)
            }
        }
    }

    private fun handleConfig() {

        // Holiday widgets are shown or hidden as one group, and validate and save also skip
        // holiday fields when the feature is inactive.
        requireView().findViewById<Spinner>(R.id.spinnerHolidayStart).visibility = if (Config.standard.holiday.isActive) View.VISIBLE else View.GONE
        requireView().findViewById<EditText>(R.id.editTextHolidayRollover).visibility = if (Config.standard.holiday.isActive) View.VISIBLE else View.GONE
        requireView().findViewById<AppCompatCheckBox>(R.id.checkboxHolidayOverbooking).visibility = if (Config.standard.holiday.isActive) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.textViewHolidayOverbooking).visibility = if (Config.standard.holiday.isActive) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.textViewHolidayRollover).visibility = if (Config.standard.holiday.isActive) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.textViewHolidayStart).visibility = if (Config.standard.holiday.isActive) View.VISIBLE else View.GONE

        requireView().findViewById<Spinner>(R.id.spinnerTheme).visibility = if (Config.standard.more.menu.companySettings.theme) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.textViewTheme).visibility =if (Config.standard.more.menu.companySettings.theme) View.VISIBLE else View.GONE

        requireView().findViewById<ImageView>(R.id.imageViewAltLogo).visibility =  if (!Config.standard.feed.show.logoTwo) View.GONE else View.VISIBLE
        // The label copies the logo view's visibility, so this must run after the line above.
        requireView().findViewById<TextView>(R.id.textViewAltLogo).visibility = requireView().findViewById<ImageView>(R.id.imageViewAltLogo).visibility
    }

    /**
     * A null value means no new image was picked; save sends an image only when it is non-null.
     */
    private var selectedImage: Bitmap? = null
    private var selectedAltLogo: Bitmap? = null

    private val imageClickListener = View.OnClickListener {
        var mediaIntent = Intent()
        mediaIntent.type = "image/*"
        mediaIntent.action = Intent.ACTION_GET_CONTENT
        // The request code tells onActivityResult which preview and field to update.
        startActivityForResult(Intent.createChooser(mediaIntent, "Select Image"), Params.IMAGE_REQUEST)
    }

    private val altImageClickListener = View.OnClickListener {
        var mediaIntent = Intent()
        mediaIntent.type = "image/*"
        mediaIntent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(mediaIntent, "Select Image"), Params.IMAGE_REQUEST_ALT)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // With null data nothing changes, and with a null data URI the method returns early. The
        // picked image is decoded to a Bitmap and previewed at once, but it is uploaded only on
        // save.
        if (requestCode == Params.IMAGE_REQUEST && data != null) {
            val imageStream: InputStream? = context?.contentResolver?.openInputStream(data.data ?: return)
            selectedImage = BitmapFactory.decodeStream(imageStream)
            requireView().findViewById<RoundedImageView>(R.id.imageView).setImageBitmap(selectedImage)
        } else if (requestCode == Params.IMAGE_REQUEST_ALT && data != null) {
            val imageStream: InputStream? = context?.contentResolver?.openInputStream(data.data ?: return)
            selectedAltLogo = BitmapFactory.decodeStream(imageStream)
            requireView().findViewById<ImageView>(R.id.imageViewAltLogo).setImageBitmap(selectedAltLogo)
        }
    }

    private val themeSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
            // This previews the theme by colouring the title text with its primary colour, and it
            // needs at least three components. For example, primary [0, 128, 255] gives a blue
            // title.
            val theme = themes[parent.selectedItemPosition]
            if (theme.colors.primary.size < 3) return
            requireView().findViewById<EditText>(R.id.editTextTitle)
                .setTextColor(Color.rgb(theme.colors.primary[0].toInt(), theme.colors.primary[1].toInt(), theme.colors.primary[2].toInt()))
        }

        override fun onNothingSelected(parent: AdapterView<*>) {}
    }
    private lateinit var themeAdapter: ArrayAdapter<String>
    private lateinit var holidayMonthAdapter: ArrayAdapter<String>

    /**
     * Replaces both themes and the adapter items with the fetched list, then selects the theme
     * whose id matches Config.standard. view?. skips the selection if the view is gone by the time
     * the callback runs.
     */
    fun refresh() {
        Network.config.getThemes { themeResult ->
            themeResult.result?.let { fetchedThemes ->
                themes = fetchedThemes
                themeAdapter.clear()
                themeAdapter.addAll(themes.map { it.name })
                themes.indexOfFirst { it.id == Config.standard.color.theme.id }.let { index ->
                    if (index != -1) {
                        view?.findViewById<Spinner>(R.id.spinnerTheme)?.setSelection(index)
                    }
                }
            }
        }
    }

    fun save() {
        if (!validate()) return

        requireView().findViewById<MaterialProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        // This is null when the trimmed text equals the current name. For example, "North Office "
        // against "North Office" gives null, so no title is sent.
        val newTitle = requireView().findViewById<EditText>(R.id.editTextTitle).text?.toString()?.trim()?.let { if (it != SessionData.company?.name) it else null }
        // getOrNull gives null before themes have loaded or when nothing is selected, and save
        // then stops with the progress bar hidden again.
        val theme = themes.getOrNull(requireView().findViewById<Spinner>(R.id.spinnerTheme).selectedItemPosition)
        if (theme == null) {
            requireView().findViewById<MaterialProgressBar>(R.id.progressBar).visibility = View.GONE
            Snack.show(requireView(), "Theme doesn't exist. Please try again or contact us.")
            return
        }

        // This one callback reports the combined outcome of the requests below. It uses view?.
        // because the answer may arrive after the view is destroyed.
        val multResult = MultipleResultHandler {it ->
            view?.findViewById<MaterialProgressBar>(R.id.progressBar)?.visibility = View.GONE
            if (it.isSuccess) {
                Snack.show(view, "Company details updated")
            } else {
                Snack.show(view, it.error ?: errorMessage("update", "company"))
            }
        }
        // Answered once every request below is sent, so the callback also runs when none is.
        val allSent = multResult.generateResultHandler<Boolean>()

        // The company request goes out only if the title or either image changed, and on success
        // the response replaces SessionData.company.
        if (newTitle != null || selectedImage != null || selectedAltLogo != null) {
            Network.company.put(newTitle, selectedImage, selectedAltLogo, multResult.generateResultHandler { result ->
                if (result.result != null) {
                    SessionData.company = result.result
                }
            })
        }

        // Sent only for a different theme. On success the colours and theme id are copied into
        // Config.standard, and the activity theme is applied again.
        if (theme.id != Config.standard.color.theme.id) {
            Network.config.putTheme(theme.id, multResult.generateResultHandler {
                if (it.isSuccess) {
                    Config.standard.color.rgb.primary.default = theme.colors.primary
                    Config.standard.color.rgb.primary.medium = theme.colors.primaryMedium
                    Config.standard.color.rgb.primary.dark = theme.colors.primaryDark
                    Config.standard.color.theme = StandardConfig.Color.Theme(theme.id)
                    activity?.setTheme(Config.standard.color.themeId)
                }
            })
        }

        if (Config.standard.holiday.isActive) {
            // validate has already rejected a -1 position and a non-integer rollover under this
            // same isActive check, so the index and toInt here don't fail.
            val holidayStart = months[requireView().findViewById<Spinner>(R.id.spinnerHolidayStart).selectedItemPosition].month
            val holidayRollover = requireView().findViewById<EditText>(R.id.editTextHolidayRollover).text.toString().toInt()
            val overbooking = requireView().findViewById<AppCompatCheckBox>(R.id.checkboxHolidayOverbooking).isChecked

            // Each argument is null when unchanged. For example, rollover "5" against a stored 5
            // sends null, while a change from 5 to 8 sends 8. On success all three values are
            // written to the local config, unchanged ones included.
            Network.config.putHolidaySettings(
                if (holidayStart != Config.standard.holiday.start.month) holidayStart else null,
                if (holidayRollover != Config.standard.holiday.rollover.max) holidayRollover else null,
                if (overbooking != Config.standard.holiday.allowOverbooking) overbooking else null,
                multResult.generateResultHandler {
                    if (it.isSuccess) {
                        Config.standard.holiday.also {
                            it.allowOverbooking = overbooking
                            it.start.month = holidayStart
                            it.rollover.max = holidayRollover
                        }
                    }
                }
            )
        }
        // Answers the extra handler with a success result and no error.
        allSent(NetworkResult(true, null))
    }

    fun validate(): Boolean {
        // Messages build up one per line, and trim drops the last newline so they show together in
        // one snackbar.
        var error = ""

        if (!TextValidator(2).check(requireView().findViewById(R.id.editTextTitle))) {
            error += "Please enter your company name\n"
        }

        if (Config.standard.holiday.isActive) {
            if (requireView().findViewById<Spinner>(R.id.spinnerHolidayStart).selectedItemPosition == -1) {
                // The wording uses the holiday string resource in lower case, so it follows
                // whatever that resource is named.
                error += "Please select your ${resources.getString(R.string.holiday).lowercase(Locale.getDefault())} start month\n"
            }

            if (requireView().findViewById<EditText>(R.id.editTextHolidayRollover).text.toString().toIntOrNull() == null) {
                error += "Please enter maximum ${resources.getString(R.string.holiday).lowercase(Locale.getDefault())} rollover days as an integer\n"
            }
        }

        error = error.trim()

        if (error.isNotEmpty()) {
            Snack.show(requireView(), error)
        }

        return error.isEmpty()
    }

    companion object {
        /**
         * Takes no arguments; the fragment reads everything it shows from SessionData, Config and
         * the network.
         */
        fun newInstance(): CompanySettingsFragment {
            return CompanySettingsFragment()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reports the screen name to analytics each time the fragment resumes.
        NomAnalytics.setScreenName(this, "CompanySettingsFragment")
    }

}
