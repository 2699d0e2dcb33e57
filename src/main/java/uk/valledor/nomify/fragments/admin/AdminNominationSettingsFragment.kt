/*
 * Admin screen for editing the nominations' title, description, start and end dates and icon.
 * onViewCreated fills the fields from Config.standard, and the date pickers and image chooser then
 * update this fragment's private state. The bar's Save button calls save(), which sends only the
 * changed values (plus any picked image) through Network.config.putNominations. On success it
 * copies those values back into Config.standard and leaves the screen. The two observable date
 * properties keep their labels in step with every assignment.
 */
package uk.valledor.nomify.fragments.admin

import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import kotlin.properties.Delegates
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat
import uk.valledor.nomify.R
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.fragments.BaseFragment
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.Params
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.errorMessage

class AdminNominationSettingsFragment: BaseFragment() {

    /**
     * The left icon leaves without saving, and the right "Save" text runs save(); nothing is
     * written to Config unless that save succeeds.
     */
    override val barConfig: CustomBarConfig = CustomBarConfig(
        title = "Nomination Settings",
        rightText = "Save",
        leftIcon = R.drawable.ic_arrow_left,
        rightListener = View.OnClickListener { save() },
        leftListener = View.OnClickListener { baseActivity?.unwindFragment() }
    )

    /**
     * Each assignment re-renders the start label as day, short month and four-digit year (day 5 of
     * March shows as "05 Mar" plus the year). The update is skipped while the view does not exist
     * or when the new value is null, so the label keeps its old text.
     */
    private var startDate: LocalDate? by Delegates.observable<LocalDate?>(null) { _, _, date ->
        if (view?.findViewById<TextView>(R.id.textViewStartDate) != null && date != null) {
            val fmt = DateTimeFormat.forPattern("dd MMM yyyy")
            view!!.findViewById<TextView>(R.id.textViewStartDate).text = fmt.print(date)
        }
    }

    /**
     * Mirrors startDate for the end label, with the same skip when the view is missing or the
     * value is null.
     */
    private var endDate: LocalDate? by Delegates.observable<LocalDate?>(null) { _, _, date ->
        if (view?.findViewById<TextView>(R.id.textViewEndDate) != null && date != null) {
            val fmt = DateTimeFormat.forPattern("dd MMM yyyy")
            view!!.findViewById<TextView>(R.id.textViewEndDate).text = fmt.print(date)
        }
    }

    /**
     * Stays null until an image is picked. Unlike the other values, it is passed to putNominations
     * as is and not compared against Config.
     */
    private var selectedImage: Bitmap? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_admin_nomination_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<EditText>(R.id.editTextTitle).setText(Config.standard.nominations.awards.name)
        view.findViewById<EditText>(R.id.editTextDescription).setText(Config.standard.nominations.awards.description)

        view.findViewById<TextView>(R.id.textViewStartDate).setOnClickListener(startDateClickListener)
        view.findViewById<TextView>(R.id.textViewEndDate).setOnClickListener(endDateClickListener)
        view.findViewById<RoundedImageView>(R.id.imageView).setOnClickListener(imageClickListener)

        // Assigned here, after the view exists, so the observers can fill the date labels; an
        // assignment made before the view existed would leave them blank.
        startDate = Config.standard.nominations.date.start.toLocalDate()
        endDate = Config.standard.nominations.date.end.toLocalDate()

        val icon = Config.standard.nominations.awards.icon
        // An empty icon string skips loading, so the image view keeps whatever the layout gives
        // it.
        if (icon.isNotEmpty()) {
            Picasso.get()
                .load(icon)
                .placeholder(R.drawable.company_placeholder)
                .into(view.findViewById<RoundedImageView>(R.id.imageView))
        }
    }

    override fun onResume() {
        super.onResume()

        NomAnalytics.setScreenName(this, "AdminNominationSettingsFragment")
    }

    private val startDateClickListener = View.OnClickListener {
        val context = this.context ?: return@OnClickListener

        // DatePicker months are zero-based while Joda's monthOfYear is 1-based, hence the -1 for
        // the initial month and the +1 in the callback (March is 3 in Joda and 2 in the picker).
        val date = startDate ?: LocalDate()
        val picker = DatePickerDialog(
            context,
            R.style.AlertDialogTheme,
            DatePickerDialog.OnDateSetListener { _, year, month, day -> startDate = LocalDate(year, month + 1, day) },
            date.year,
            date.monthOfYear - 1,
            date.dayOfMonth
        )

        // Set to one second before now, so earlier days are blocked and today stays selectable.
        val minTime = System.currentTimeMillis() - 1000

        picker.datePicker.minDate = minTime

        picker.show()
    }

    private val endDateClickListener = View.OnClickListener {
        val context = this.context ?: return@OnClickListener

        val date = endDate ?: LocalDate()
        val picker = DatePickerDialog(
            context,
            R.style.AlertDialogTheme,
            DatePickerDialog.OnDateSetListener { _, year, month, day -> endDate = LocalDate(year, month + 1, day) },
            date.year,
            date.monthOfYear - 1,
            date.dayOfMonth
        )

        // The end date cannot be before the chosen start date
        val minTime = startDate?.toDate()?.time ?: System.currentTimeMillis() - 1000

        // toDate() gives midnight of the start day, so the end can fall on the start day itself
        // but not before it. With no start date set, the limit falls back to just before now.
        picker.datePicker.minDate = minTime

        picker.show()
    }

    @Suppress("DEPRECATION")
    private val imageClickListener = View.OnClickListener {
        // Asks any app able to supply image content; the pick comes back in onActivityResult under
        // Params.IMAGE_REQUEST.
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT

        startActivityForResult(Intent.createChooser(intent, "Select Image"), Params.IMAGE_REQUEST)
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == Params.IMAGE_REQUEST && data != null) {
            val context = this.context
            val contentResolver = context?.contentResolver
            val stream = if (contentResolver != null) {
                // A result with no URI ends handling here, keeping any earlier selection.
                val uri = data.data ?: return
                contentResolver.openInputStream(uri)
            } else null

            val bitmap = BitmapFactory.decodeStream(stream)
            // Replaces any earlier pick; the preview below shows the same bitmap.
            selectedImage = bitmap

            view?.findViewById<RoundedImageView>(R.id.imageView)?.setImageBitmap(bitmap)
        }
    }

    private fun save() {
        // Stays visible until the network callback hides it, whatever the outcome.
        view?.findViewById<MaterialProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE

        // Only values that differ from the current config are sent
        val title = if (view?.findViewById<EditText>(R.id.editTextTitle)?.text.toString() != Config.standard.nominations.awards.name) view?.findViewById<EditText>(R.id.editTextTitle)?.text.toString() else null
        val description = if (view?.findViewById<EditText>(R.id.editTextDescription)?.text.toString() != Config.standard.nominations.awards.description) view?.findViewById<EditText>(R.id.editTextDescription)?.text.toString() else null
        // Unchanged values become null. For example, if only the title was edited, the description
        // and both dates are sent as null.
        val startDate = if (this.startDate != Config.standard.nominations.date.start.toLocalDate()) this.startDate else null
        val endDate = if (this.endDate != Config.standard.nominations.date.end.toLocalDate()) this.endDate else null

        // success counts only when it is exactly true; null or false goes to the error branch.
        Network.config.putNominations(title, description, startDate, endDate, selectedImage) { result ->
            val (success, error) = result
            view?.findViewById<MaterialProgressBar>(R.id.progressBar)?.visibility = View.GONE

            if (success == true) {
                title?.let { Config.standard.nominations.awards.name = it }
                description?.let { Config.standard.nominations.awards.description = it }
                // Saved dates are stored back into Config as midnight UTC of the chosen day.
                startDate?.let { Config.standard.nominations.date.start = it.toDateTimeAtStartOfDay(DateTimeZone.UTC) }
                endDate?.let { Config.standard.nominations.date.end = it.toDateTimeAtStartOfDay(DateTimeZone.UTC) }

                // The screen is left only on success; on failure it stays open with its edits so
                // the user can retry.
                baseActivity?.unwindFragment()
            } else {
                // Falls back to a generic message when the server gave no error text.
                view?.let { Snack.show(it, error ?: errorMessage("save", "nomination settings")) }
            }
        }
    }

    companion object {
        /**
         * Takes no arguments; all initial values come from Config.standard once the view is
         * created.
         */
        fun newInstance(): AdminNominationSettingsFragment {
            return AdminNominationSettingsFragment()
        }
    }
}
