/*
 * Shows avatar choices and tracks a single selection. Tapping an image records its position and
 * refreshes both the new and the previously selected rows. Binding then draws a border only on the
 * selected row.
 */
package uk.valledor.nomify.adapters

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.inflate
import uk.valledor.nomify.models.core.Avatar
import uk.valledor.nomify.utilities.PicassoHelper

class AvatarAdapter(val avatars: List<Avatar>) : RecyclerView.Adapter<AvatarAdapter.ViewHolder>() {
    /**
     * Stays null until the first tap, and is read at bind time to decide the border.
     */
    var selectedPosition : Int? = null

    override fun getItemCount(): Int {
        return avatars.count()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_avatar, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val avatar = avatars[position]
        PicassoHelper.load(avatar, holder.imageView)

        setSelectedBorder(holder.imageView, selectedPosition != null && position == selectedPosition)

        holder.imageView.setOnClickListener { view ->
            val currentlySelectedPosition = selectedPosition
            selectedPosition = position

            notifyItemChanged(position)
            // Skipped on the first selection. Tapping the already selected row notifies the same
            // position twice.
            if (currentlySelectedPosition != null) {
                notifyItemChanged(currentlySelectedPosition)
            }
        }
    }

    private fun setSelectedBorder(imageView: RoundedImageView, isSelected: Boolean) {
        // Converts 2 dp to pixels for the screen's density, so at density 2.0 the border is 4 px.
        // A width of 0 clears the border when a row is rebound.
        imageView.borderWidth = if (isSelected) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, imageView.context.resources.displayMetrics) else 0f
    }

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val imageView = view.findViewById<RoundedImageView>(R.id.imageView)
    }
}
