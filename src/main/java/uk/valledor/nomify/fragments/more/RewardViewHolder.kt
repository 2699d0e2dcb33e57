/*
 * Shows one reward row: the vendor logo or name, the amount, the expiry and a voucher code that
 * stays masked until revealed. isCodeVisible is an observable property, and each assignment calls
 * display to swap between the plain and censored code views. bind resets it to false, so a
 * recycled holder never keeps showing the previous row's code. Tapping the row toggles the code,
 * tapping either code view copies it to the clipboard, and tapping the censored view does both.
 */
package uk.valledor.nomify.fragments.more

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import kotlin.properties.Delegates
import org.joda.time.format.DateTimeFormat
import uk.valledor.nomify.R
import uk.valledor.nomify.models.rewards.Reward
import uk.valledor.nomify.utilities.CurrencyFormatter
import uk.valledor.nomify.utilities.PicassoHelper
import uk.valledor.nomify.utilities.Snack

class RewardViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
    val textViewVendor = view.findViewById<TextView>(R.id.textViewVendor)
    val textViewAmount = view.findViewById<TextView>(R.id.textViewAmount)
    val textViewCode = view.findViewById<TextView>(R.id.textViewCode)
    val textViewCodeCensored = view.findViewById<TextView>(R.id.textViewCodeCensored)
    val textViewExpiry = view.findViewById<TextView>(R.id.textViewExpiry)
    val switchUsed = view.findViewById<SwitchCompat>(R.id.switchUsed)
    val imageViewVendor = view.findViewById<ImageView>(R.id.imageViewVendor)

    /**
     * Stays null until bind runs, so the copy listener quietly does nothing before then.
     */
    private var reward: Reward? = null

    private val codeClickListener = View.OnClickListener {
        val clipboard = view.context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return@OnClickListener
        val reward = reward ?: return@OnClickListener
        val vendor = reward.vendor

        // The clip label is the vendor name and may be null when the reward has no vendor.
        val clip = ClipData.newPlainText(vendor?.name, reward.code)
        clipboard.setPrimaryClip(clip)
        Snack.show(view, "${vendor?.name} Voucher code copied to clipboard")
    }

    private val viewClickListener = View.OnClickListener { isCodeVisible = !isCodeVisible }

    /**
     * The observer fires on every assignment, even when the value is unchanged, so bind's reset
     * always re-applies visibility.
     */
    var isCodeVisible: Boolean by Delegates.observable(false) { property, oldValue, newValue -> display(newValue) }

    fun bind(reward: Reward) {
        this.reward = reward
        val vendor = reward.vendor
        val logo = vendor?.logo

        // A missing vendor also lands here, because logo is then null. INVISIBLE rather than GONE
        // keeps both views' space in the layout.
        if (logo.isNullOrBlank()) {
            textViewVendor.text = vendor?.name
            textViewVendor.visibility = View.VISIBLE
            imageViewVendor.visibility = View.INVISIBLE
        } else {
            textViewVendor.visibility = View.INVISIBLE
            imageViewVendor.visibility = View.VISIBLE

            PicassoHelper.load(logo, imageViewVendor, R.drawable.logo)
        }

        // A null redeemed flag shows as not used.
        switchUsed.isChecked = reward.isRedeemed ?: false
        textViewAmount.text = CurrencyFormatter.string(reward.amount, reward.currency)
        textViewCode.text = reward.code
        textViewCodeCensored.text = censor(reward.code)

        val date = reward.date

        // "MMM yyyy" prints an abbreviated month name and a four-digit year of the expiry.
        textViewExpiry.text = if (date != null) {
            "Expires ${DateTimeFormat.forPattern("MMM yyyy").print(date.expiry)}"
        } else {
            "Unknown Expiry"
        }

        isCodeVisible = false
    }

    /**
     * Exactly one of the two code views is visible at a time.
     */
    internal fun display(isCodeVisible: Boolean) {
        textViewCode.visibility = if (isCodeVisible) View.VISIBLE else View.INVISIBLE
        textViewCodeCensored.visibility = if (isCodeVisible) View.INVISIBLE else View.VISIBLE
    }

    // Masks every character with a dot, turning spaces and dashes into spaces
    private fun censor(string: String) = string.map { when (it) {
        ' ' -> ' '
        '-' -> ' '
        else -> '\u25CF'
    } }.joinToString("")

    /**
     * The censored view copies first and then toggles, so tapping a masked code reveals and copies
     * it at once.
     */
    init {
        view.setOnClickListener(viewClickListener)
        textViewCode.setOnClickListener(codeClickListener)
        textViewCodeCensored.setOnClickListener {
            codeClickListener.onClick(it)
            viewClickListener.onClick(it)
        }
    }
}
