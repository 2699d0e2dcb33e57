/*
 * Binds a feed notice card that shows a title and up to two summary panels, each with a count, a
 * body text and up to three avatars. bind is the only entry point: it stores the notice, sets
 * every panel's visibility from the size of notice.notices, then fills the left panel from the
 * first entry and the right panel from the second. Avatar images are loaded through
 * PicassoHelper.load. RecyclerView reuses holders, so visibility is set again on every bind rather
 * than left to the layout defaults.
 */
package uk.valledor.nomify.holders

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.makeramen.roundedimageview.RoundedImageView

import uk.valledor.nomify.R
import uk.valledor.nomify.adapters.FeedAdapter
import uk.valledor.nomify.models.feed.Notice
import uk.valledor.nomify.utilities.PicassoHelper

class HomeNoticeViewHolder(view: View) : FeedAdapter.BaseHolder(view) {

    val textViewTitle: TextView = view.findViewById(R.id.textViewTitle)
    val imageView: ImageView = view.findViewById(R.id.imageView)

    val frameLayoutLeft: FrameLayout = view.findViewById(R.id.frameLayoutLeft)
    val imageViewLeft1: RoundedImageView = view.findViewById(R.id.imageViewLeft1)
    val imageViewLeft2: RoundedImageView = view.findViewById(R.id.imageViewLeft2)
    val imageViewLeft3: RoundedImageView = view.findViewById(R.id.imageViewLeft3)
    val textViewLeftNumber: TextView = view.findViewById(R.id.textViewLeftNumber)
    val textViewLeft: TextView = view.findViewById(R.id.textViewLeft)

    val frameLayoutRight: FrameLayout = view.findViewById(R.id.frameLayoutRight)
    val imageViewRight1: RoundedImageView = view.findViewById(R.id.imageViewRight1)
    val imageViewRight2: RoundedImageView = view.findViewById(R.id.imageViewRight2)
    val imageViewRight3: RoundedImageView = view.findViewById(R.id.imageViewRight3)
    val textViewRightNumber: TextView = view.findViewById(R.id.textViewRightNumber)
    val textViewRight: TextView = view.findViewById(R.id.textViewRight)

    /**
     * The notice last passed to bind; it stays null until the first bind.
     */
    var notice: Notice? = null

    fun bind(notice: Notice) {
        this.notice = notice
        textViewTitle.text = notice.title

        // Both sides' visibility is set before the early return below, so an empty list still
        // hides both panels. The right panel needs at least two notices. With exactly one, it
        // hides; with three or more, only the second is drawn there.
        frameLayoutLeft.visibility = if (notice.notices.isEmpty()) View.GONE else View.VISIBLE
        textViewLeftNumber.visibility = if (notice.notices.isEmpty()) View.GONE else View.VISIBLE
        textViewLeft.visibility = if (notice.notices.isEmpty()) View.GONE else View.VISIBLE
        frameLayoutRight.visibility = if (notice.notices.size < 2) View.GONE else View.VISIBLE
        textViewRightNumber.visibility = if (notice.notices.size < 2) View.GONE else View.VISIBLE
        textViewRight.visibility = if (notice.notices.size < 2) View.GONE else View.VISIBLE
        // Stops here when there are no notices, after both panels have already been hidden, so no
        // count, body or avatar is written.
        val item = notice.notices.firstOrNull() ?: return
        textViewLeftNumber.text = item.count.toString()
        textViewLeft.text = item.body
        // let is called without a safe call, so the block runs even when a profile is missing and
        // load receives a null avatar. The first avatar slot never has its visibility changed,
        // while slots two and three are hidden when their profile is absent; for example, two
        // profiles show slots one and two and hide slot three.
        item.profiles.getOrNull(0).let {
            PicassoHelper.load(it?.avatar, imageViewLeft1)
        }
        item.profiles.getOrNull(1).let {
            PicassoHelper.load(it?.avatar, imageViewLeft2)
            imageViewLeft2.visibility = if (it == null) View.GONE else View.VISIBLE
        }
        item.profiles.getOrNull(2).let {
            PicassoHelper.load(it?.avatar, imageViewLeft3)
            imageViewLeft3.visibility = if (it == null) View.GONE else View.VISIBLE
        }

        // Runs only when a second notice exists. Otherwise the right-hand views keep whatever
        // values they held before, but the size check above has already hidden them. Entries after
        // the second are never read.
        notice.notices.getOrNull(1)?.let { item ->
            textViewRightNumber.text = item.count.toString()
            textViewRight.text = item.body
            item.profiles.getOrNull(0).let {
                PicassoHelper.load(it?.avatar, imageViewRight1)
            }
            item.profiles.getOrNull(1).let {
                PicassoHelper.load(it?.avatar, imageViewRight2)
                imageViewRight2.visibility = if (it == null) View.GONE else View.VISIBLE
            }
            item.profiles.getOrNull(2).let {
                PicassoHelper.load(it?.avatar, imageViewRight3)
                imageViewRight3.visibility = if (it == null) View.GONE else View.VISIBLE
            }
        }
    }

}
