/*
 * Shows a feed questionnaire as one styled text, with the title in the medium text colour followed
 * by the body in the dark text colour. Tapping the row hands the bound item to the adapter's
 * delegate.
 */
package uk.valledor.nomify.holders

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import uk.valledor.nomify.R
import uk.valledor.nomify.adapters.FeedAdapter
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.models.feed.FeedQuestionnaire

class HomeFeedbackViewHolder(view: View) : FeedAdapter.BaseHolder(view) {
    val textViewTitle: TextView = view.findViewById(R.id.textViewTitle)
    val imageView: ImageView = view.findViewById(R.id.imageView)

    var feedback: FeedQuestionnaire? = null

    fun bind(feedback: FeedQuestionnaire, delegate: FeedAdapter.Delegate) {
        this.feedback = feedback
        textViewTitle.text = string(feedback)

        // The listener is replaced on every bind, so a tap on a recycled row reports the
        // questionnaire it currently shows.
        view.setOnClickListener { delegate.itemTapped(feedback) }
    }

    fun string(feedback: FeedQuestionnaire): SpannableStringBuilder {
        val titleString = feedback.title
        val bodyString = feedback.body ?: ""

        val bodyAttr = R.attr.textDark
        val titleAttr = R.attr.textMedium

        val bodyColor = getThemeColor(view.context, bodyAttr)
        val titleColor = getThemeColor(view.context, titleAttr)

        val spanTitle = SpannableStringBuilder()
        val spanBody = SpannableStringBuilder()

        // The trailing space separates the title from the body; a null body becomes empty, leaving
        // only the title and space.
        spanTitle.append("$titleString ",  ForegroundColorSpan(titleColor), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        spanBody.append(bodyString, ForegroundColorSpan(bodyColor), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Appending the two builders keeps each part's own colour span in the combined text.
        return SpannableStringBuilder().append(spanTitle).append(spanBody)
    }
}
