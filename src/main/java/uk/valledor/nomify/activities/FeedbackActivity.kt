/*
 * Runs a questionnaire flow. A splash fragment is built from the CBOR questionnaire in the intent,
 * and it later calls showFeedback to push the question fragment onto the back stack. While that
 * fragment holds any answers, Back asks the user to confirm before leaving.
 */
package uk.valledor.nomify.activities

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import kotlinx.serialization.cbor.Cbor
import uk.valledor.nomify.R
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.extensions.replaceFragment
import uk.valledor.nomify.fragments.FeedbackFragment
import uk.valledor.nomify.fragments.FeedbackSplashFragment
import uk.valledor.nomify.models.feed.FeedQuestionnaire
import uk.valledor.nomify.models.misc.Feedback

class FeedbackActivity : BaseFragmentActivity() {

    companion object {
        const val ARG_FEEDBACK = "feedback"
    }

    /**
     * Stays null until showFeedback runs, so Back acts normally on the splash screen.
     */
    private var feedbackFragment: FeedbackFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(Config.standard.color.themeId)
        setContentView(R.layout.activity_feedback)

        val questionnaire = Cbor.decodeFromByteArray(FeedQuestionnaire.serializer(), intent.getByteArrayExtra(ARG_FEEDBACK)!!)
        replaceFragment(FeedbackSplashFragment.newInstance(questionnaire), R.id.fragmentFrame)
        window.navigationBarColor = getThemeColor(R.attr.backgroundLight)
        window.statusBarColor = getThemeColor(R.attr.backgroundLight)
    }

    override fun onBackPressed() {
        val fragment = feedbackFragment
        // The prompt only appears once at least one answer exists.
        if (fragment != null && fragment.answers.isNotEmpty()) {
            val builder = AlertDialog.Builder(this)
            builder.setMessage("If you leave now, you'll lose your answers. Are you sure you want to exit?")
            // The empty handler just closes the dialog and keeps the user on the questions.
            builder.setPositiveButton("Continue") { _, _ -> }
            // Finishes the whole activity rather than popping back to the splash fragment.
            builder.setNegativeButton("Exit") { _, _ -> finish() }
            builder.create().show()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The fragment is kept in a field so that onBackPressed can check its answers.
     */
    fun showFeedback(feedback: Feedback) {
        feedbackFragment = FeedbackFragment.newInstance(feedback)
        presentFragment(feedbackFragment!!)
    }
}
