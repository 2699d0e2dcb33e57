/*
 * Introduces a questionnaire before its questions are answered. The FeedQuestionnaire comes
 * CBOR-encoded in the arguments; onCreate decodes it and, while no Feedback is held, fetches one
 * by its resourceId. The loaded Feedback is kept in feedback and shown once a view exists, either
 * straight from the network callback or later in onViewCreated. The start button hands it to the
 * host FeedbackActivity.
 */
package uk.valledor.nomify.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import kotlinx.serialization.cbor.Cbor
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import uk.valledor.nomify.R
import uk.valledor.nomify.activities.FeedbackActivity
import uk.valledor.nomify.models.feed.FeedQuestionnaire
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.models.misc.Feedback
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.utilities.errorMessage
import uk.valledor.nomify.utilities.Snack

class FeedbackSplashFragment : BaseFragment() {
    /**
     * The close icon on the left runs the activity's back handling.
     */
    override val barConfig = CustomBarConfig(
        title = "Feedback",
        leftIcon = R.drawable.ic_modal_close,
        leftListener = {
            activity?.onBackPressed()
        }
    )

    lateinit var feedQuestionnaire: FeedQuestionnaire
    var feedback: Feedback? = null
    /**
     * Does nothing until the Feedback has loaded; after that it casts the host to
     * FeedbackActivity, so the fragment has to live in one.
     */
    var startListener: View.OnClickListener = View.OnClickListener {
        feedback?.let {
            (activity as FeedbackActivity).showFeedback(it)
        }
    }

    companion object {
        private const val ARG_FEEDBACK = "feedback"

        /**
         * Stores the questionnaire in the arguments so onCreate can decode it; the !! there needs
         * an instance built here.
         */
        fun newInstance(feedback: FeedQuestionnaire): FeedbackSplashFragment {
            val fragment = FeedbackSplashFragment()
            val bytes = Cbor.Default.encodeToByteArray(FeedQuestionnaire.serializer(), feedback)
            val bundle = Bundle()
            bundle.putByteArray(ARG_FEEDBACK, bytes)
            fragment.arguments = bundle

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        feedQuestionnaire =
            Cbor.Default.decodeFromByteArray(FeedQuestionnaire.serializer(), requireArguments().getByteArray(ARG_FEEDBACK)!!)

        // A new instance starts with feedback null, so the fetch runs unless feedback was set
        // before onCreate.
        if (feedback == null) {
            refresh()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_feedback_splash, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<AppCompatButton>(R.id.buttonStart)
            .setOnClickListener(startListener)

        // Covers a Feedback that arrived before the view existed, which display skipped.
        feedback?.let {
            display(it)
        }
    }

    /**
     * On success it stores and displays the Feedback. On failure it shows the returned error, or a
     * fallback built by errorMessage, in a snackbar on the current view.
     */
    private fun refresh() {
        Network.feedback.get(feedQuestionnaire.resourceId) {
            if (it.result != null) {
                feedback = it.result
                display(it.result)
            } else {
                Snack.show(view, it.error ?: errorMessage("load", "questionnaire"))
            }
        }
    }

    /**
     * Shows the title, body, start button and icon, and hides the progress spinner. Feedback that
     * loads while there is no view is shown by onViewCreated instead.
     */
    private fun display(feedback: Feedback) {
        if (view == null) return
        requireView().findViewById<TextView>(R.id.textViewTitle).text = feedback.name
        requireView().findViewById<TextView>(R.id.textViewBody).text = feedback.description

        requireView().findViewById<TextView>(R.id.textViewTitle).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.textViewBody).visibility = View.VISIBLE
        requireView().findViewById<AppCompatButton>(R.id.buttonStart).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.imageViewIcon).visibility = View.VISIBLE

        requireView().findViewById<MaterialProgressBar>(R.id.progressSpinner).visibility = View.GONE
    }
}
