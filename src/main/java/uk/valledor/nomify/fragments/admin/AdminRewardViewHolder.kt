/*
 * Fills one admin reward row from a RewardInventory. It shows the vendor logo through
 * PicassoHelper, or the vendor name as text when the logo is null or blank, then the quantity with
 * an "x" suffix and the amount formatted by CurrencyFormatter. The two buttons are exposed for the
 * adapter to wire up.
 */
package uk.valledor.nomify.fragments.admin

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView
import uk.valledor.nomify.R
import uk.valledor.nomify.models.rewards.RewardInventory
import uk.valledor.nomify.utilities.CurrencyFormatter
import uk.valledor.nomify.utilities.PicassoHelper

class AdminRewardViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

    val textViewVendor: TextView = view.findViewById(R.id.textViewVendor)
    val textViewAmount: TextView = view.findViewById(R.id.textViewAmount)
    val imageViewVendor: ImageView = view.findViewById(R.id.imageViewVendor)
    val textViewQuantity: TextView = view.findViewById(R.id.textViewQuantity)
    val buttonLoad: AppCompatButton = view.findViewById(R.id.buttonLoad)
    val buttonAssign: AppCompatButton = view.findViewById(R.id.buttonAssign)

    /**
     * Replaced on every bind, so it tracks the item the row currently shows.
     */
    private var reward: RewardInventory? = null

    fun bind(reward: RewardInventory) {
        this.reward = reward
        // Load Vendor image or fallback to text
        if (reward.vendor?.logo.isNullOrBlank()) {
            // Set vendor name if no image
            textViewVendor.text = reward.vendor?.name
            // Each branch sets both views' visibility because a recycled row may still carry the
            // other branch's state; INVISIBLE keeps the hidden view's space so the row layout does
            // not shift.
            textViewVendor.visibility = View.VISIBLE
            imageViewVendor.visibility = View.INVISIBLE
        } else {
            textViewVendor.visibility = View.INVISIBLE
            imageViewVendor.visibility = View.VISIBLE
            PicassoHelper.load(
                reward.vendor?.logo,
                imageViewVendor,
                R.drawable.logo
            )
        }
        // Load reward quantity
        textViewQuantity.text = "${reward.quantity}x"
        // Load reward amount
        textViewAmount.text = CurrencyFormatter.string(reward.amount, reward.currency)
    }
}
