/*
 * Binds a shoutout row by building a title with two colours and choosing an icon from the
 * shoutout's icon text. bind stores the shoutout, then calls string to get the styled text and
 * image to get the drawable resource.
 */
package uk.valledor.nomify.holders

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import uk.valledor.nomify.R
import uk.valledor.nomify.adapters.FeedAdapter
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.models.feed.Shoutout

class HomeShoutoutViewHolder(view: View) : FeedAdapter.BaseHolder(view) {

    val textViewTitle: TextView = view.findViewById(R.id.textViewTitle)
    val imageView: ImageView = view.findViewById(R.id.imageView)

    var shoutout: Shoutout? = null

    fun bind(shoutout: Shoutout) {
        this.shoutout = shoutout
        textViewTitle.text = string(shoutout)
        imageView.setImageResource(image(shoutout))
    }

    /**
     * Joins prefix, title and body, giving each part its own colour span: prefix and body use
     * textDark and the title uses textMedium. A missing prefix or body adds nothing. The prefix
     * and title each get a trailing space, so prefix null, title "A" and body "B" give "A B".
     */
    fun string(shoutout: Shoutout): SpannableStringBuilder {
        val prefix = shoutout.prefix?.let { "$it " } ?: ""
        val title = "${shoutout.title} "
        val body = shoutout.body ?: ""
        val bodyColor = view.context.getThemeColor(R.attr.textDark)
        val titleColor = view.context.getThemeColor(R.attr.textMedium)
        return SpannableStringBuilder().apply {
            append(
                prefix, ForegroundColorSpan(bodyColor),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            append(
                title, ForegroundColorSpan(titleColor),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            append(
                body, ForegroundColorSpan(bodyColor),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }


    /**
     * Matches by substring and checks birthday first. An icon text that contains neither word
     * still gets the handshake drawable.
     */
    fun image(shoutout: Shoutout): Int {
        return when {
            shoutout.icon.contains("birthday") -> R.drawable.ic_birthday
            shoutout.icon.contains("hands") -> R.drawable.ic_handshake
            else -> R.drawable.ic_handshake
        }
    }

}
