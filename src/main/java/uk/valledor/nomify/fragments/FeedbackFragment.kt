/*
 * Walks the user through the questions of one Feedback, one at a time, and posts the collected
 * answers. The Feedback arrives CBOR-encoded in the arguments and is decoded in onCreate, and the
 * current index lives in questionProgressView. Each Next or Previous tap first stores the
 * on-screen state in answers through saveCurrentStateAsAnswer. Then display restores a question's
 * widgets from any saved answer, shows the matching input and checks again whether Next may be
 * enabled. After the last question a final screen appears, and Next there submits; success closes
 * the activity.
 */
package uk.valledor.nomify.fragments

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.SeekBar

import kotlin.properties.Delegates

import kotlinx.android.synthetic.main.fragment_feedback.view.*
import kotlinx.serialization.cbor.Cbor

import uk.valledor.nomify.R
import uk.valledor.nomify.extensions.fadeIn
import uk.valledor.nomify.extensions.fadeOut
import uk.valledor.nomify.extensions.getThemeColor
import uk.valledor.nomify.models.internal.CustomBarConfig
import uk.valledor.nomify.models.misc.Feedback
import uk.valledor.nomify.models.misc.FeedbackAnswer
import uk.valledor.nomify.models.misc.FeedbackQuestion
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.utilities.AfterTextChangedWatcher
import uk.valledor.nomify.utilities.NomAnalytics
import uk.valledor.nomify.utilities.Snack
import uk.valledor.nomify.utilities.TextValidator
import uk.valledor.nomify.utilities.errorMessage

class FeedbackFragment : BaseFragment() {

    companion object {
        private const val ARG_FEEDBACK = "feedback"

        /**
         * Packs the Feedback into the arguments so it can be rebuilt in onCreate; an instance made
         * any other way fails on the !! there.
         */
        fun newInstance(feedback: Feedback): FeedbackFragment {
            val fragment = FeedbackFragment()
            val bytes = Cbor.encodeToByteArray(Feedback.serializer(), feedback)
            val args = Bundle().apply {
                putByteArray(ARG_FEEDBACK, bytes)
            }
            fragment.arguments = args
            return fragment
        }
    }

    lateinit var feedback: Feedback

    override val barConfig = CustomBarConfig(
        title = "Feedback",
        rightIcon = R.drawable.ic_modal_close,
        rightListener = { activity?.onBackPressed() }
    )

    val finalMessage = "Thanks for providing your feedback, tap the submit button below to send your answers."

    /**
     * Holds one entry per answered question id and is sent as is by submitAnswers.
     */
    val answers: MutableList<FeedbackAnswer> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bytes = requireArguments().getByteArray(ARG_FEEDBACK)!!
        feedback = Cbor.decodeFromByteArray(Feedback.serializer(), bytes)
    }

    /**
     * Acts only on a real change and needs the view. True fades in the closing message and turns
     * Next into Submit; false hides the message again but leaves the last question's widgets as
     * they were.
     */
    private var isFinalScreen: Boolean by Delegates.observable(false) { _, old, new ->
        if (old != new) {
            val view = requireView()
            when (new) {
                true -> {
                    view.finalLayout.fadeIn()
                    view.buttonNext.text = "Submit"
                    context?.let {
                        view.textViewFinal.setTextColor(it.getThemeColor(R.attr.textDark))
                    }
                    view.textViewFinal.text = finalMessage
                }
                false -> {
                    view.finalLayout.fadeOut()
                    view.buttonNext.text = "Next"
                }
            }
        }
    }

    val questions get() : List<FeedbackQuestion> = feedback.questions

    /**
     * Backed by questionProgressView, so the index and the progress display never disagree;
     * reading or writing it needs the view.
     */
    private var questionIndex: Int
        get() = requireView().questionProgressView.currentQuestionIndex
        set(value) {
            requireView().questionProgressView.currentQuestionIndex = value
        }

    /**
     * Holds progress + 1 from the seek bar, starting at 5, and mirrors it into textViewRating.
     */
    private var rating by Delegates.observable(5) { _, _, new ->
        requireView().textViewRating.text = "$new"
    }

    /**
     * The choice for MULTI and YESNO questions. The old button is tinted back to the background
     * colour and the new one to the primary colour, with grey fallbacks when there is no context.
     */
    private var selectedButton: ImageButton? by Delegates.observable(null) { _, old, new ->
        if (old != new) {
            old?.setColorFilter(context?.getThemeColor(R.attr.backgroundMedium) ?: Color.LTGRAY, PorterDuff.Mode.SRC_ATOP)
            new?.setColorFilter(context?.getThemeColor(R.attr.primaryMedium) ?: Color.GRAY, PorterDuff.Mode.SRC_ATOP)
        }
    }

    /**
     * Saves first so the answer is kept whichever branch runs. With three questions, Next at index
     * 1 moves to index 2, and Next at index 2 opens the final screen instead of moving on.
     */
    private val nextListener = View.OnClickListener {
        saveCurrentStateAsAnswer()
        if (isFinalScreen) {
            submitAnswers()
        } else if (questionIndex + 1 < questions.size) {
            questionIndex += 1
            display(questionIndex)
        } else {
            isFinalScreen = true
        }
    }

    /**
     * Leaving the final screen keeps questionIndex, so the last question shows again without a
     * call to display.
     */
    private val previousListener = View.OnClickListener {
        saveCurrentStateAsAnswer()
        if (isFinalScreen) {
            isFinalScreen = false
        } else if (questionIndex >= 1) {
            questionIndex -= 1
            display(questionIndex)
        }
    }

    /**
     * Shared by all five choice buttons; only an ImageButton becomes the selection.
     */
    private val multiChoiceButtonListener = View.OnClickListener {
        selectedButton = it as? ImageButton
        updateNextButtonFromState()
    }

    /**
     * Built again on each read from the current view; the buttons carry the tags set in
     * onViewCreated.
     */
    private val yesNoButtons: List<ImageButton> get() = listOf(requireView().buttonYes, requireView().buttonNo)
    private val multiChoiceButtons: List<ImageButton> get() = listOf(requireView().buttonMultiNo, requireView().buttonMultiYes, requireView().buttonMultiNeutral)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_feedback, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // questionCount is set before the first index. With no questions the activity is finished,
        // though the listeners below are still attached.
        if (!questions.isEmpty()) {
            requireView().questionProgressView.questionCount = questions.size
            questionIndex = 0
            display(questionIndex)
        } else {
            Log.w("@FeedbackFragment", "No questions set on feedback fragment, dismissing")
            activity?.finish()
        }

        requireView().questionProgressView.completedColour = view.context.getThemeColor(R.attr.primaryMedium)
        requireView().questionProgressView.standardColour = view.context.getThemeColor(R.attr.backgroundMedium)
        requireView().questionProgressView.standardTextColour = view.context.getThemeColor(R.attr.textMedium)
        requireView().questionProgressView.completedTextColour = view.context.getThemeColor(R.attr.textLight)

        requireView().buttonNext.setOnClickListener(nextListener)
        requireView().buttonPrevious.setOnClickListener(previousListener)

        requireView().buttonMultiYes.setOnClickListener(multiChoiceButtonListener)
        requireView().buttonMultiNeutral.setOnClickListener(multiChoiceButtonListener)
        requireView().buttonMultiNo.setOnClickListener(multiChoiceButtonListener)
        requireView().buttonYes.setOnClickListener(multiChoiceButtonListener)
        requireView().buttonNo.setOnClickListener(multiChoiceButtonListener)

        // Tags are the stored answer values: 1, 5 and 10 for the three-way choice, 1 and 0 for yes
        // and no. display finds the button to reselect by comparing these tags with a saved value.
        requireView().buttonMultiNo.tag = 1
        requireView().buttonMultiNeutral.tag = 5
        requireView().buttonMultiYes.tag = 10
        requireView().buttonNo.tag = 0
        requireView().buttonYes.tag = 1

        requireView().seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress p becomes rating p + 1; display reverses this when it restores a
                // rating.
                rating = progress + 1
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) { }
            override fun onStopTrackingTouch(seekBar: SeekBar) { }
        })

        requireView().editTextAnswer.addTextChangedListener(AfterTextChangedWatcher {
            updateNextButtonFromState()
        })
    }

    override fun onResume() {
        super.onResume()

        NomAnalytics.setScreenName(this, "FeedbackFragment")
    }

    /**
     * Restores the saved answer for this question, if any. TEXT refills the field, the choice
     * types reselect the button whose tag matches, and RATING sets the bar, defaulting to 5, which
     * is progress 4.
     */
    private fun display(questionIndex: Int) {
        val view = requireView()
        view.buttonPrevious.isEnabledCustom = questionIndex > 0
        val question = questions[questionIndex]

        Log.i("@FeedbackFragment", "Displaying question ${question}")

        val answer = answers.firstOrNull { it.questionId == question.id }

        when (question.type) {
            FeedbackQuestion.QuestionType.TEXT -> {
                view.editTextAnswer.setText(answer?.text ?: "")
            }
            FeedbackQuestion.QuestionType.YESNO -> {
                val tag = answer?.value
                selectedButton = if (tag != null) yesNoButtons.firstOrNull { it.tag == tag } else null
            }
            FeedbackQuestion.QuestionType.MULTI -> {
                val tag = answer?.value
                selectedButton = if (tag != null) multiChoiceButtons.firstOrNull { it.tag == tag } else null
            }
            FeedbackQuestion.QuestionType.RATING -> {
                val value = answer?.value ?: 5
                view.seekBar.progress = value - 1
            }
            else -> {

            }
        }

        view.textViewQuestion.text = question.text
        setAnswerType(question.type)
        updateNextButtonFromState()
    }

    /**
     * Reuses any existing answer for the question or starts an empty one, fills only the field its
     * type uses, then replaces the old entry. So answers holds at most one entry per question id,
     * with the latest at the end.
     */
    private fun saveCurrentStateAsAnswer() {
        val question = questions[questionIndex]
        val answer = answers.firstOrNull { it.questionId == question.id } ?: FeedbackAnswer(question.id, null, null)

        when (question.type) {
            FeedbackQuestion.QuestionType.TEXT -> {
                answer.text = requireView().editTextAnswer.text.toString()
            }
            FeedbackQuestion.QuestionType.MULTI, FeedbackQuestion.QuestionType.YESNO -> {
                // A button without an Int tag stores null.
                answer.value = selectedButton?.tag as? Int
            }
            FeedbackQuestion.QuestionType.RATING -> {
                answer.value = rating
            }
            else -> {

            }
        }

        answers.removeAll { it.questionId == question.id }
        answers.add(answer)
    }


    /**
     * Optional questions never block Next. A required TEXT question needs input that
     * TextValidator(2) accepts, a required choice question needs a selection, and RATING always
     * has a value.
     */
    private fun updateNextButtonFromState() {
        val question = questions[questionIndex]
        if (!question.isRequired) {
            requireView().buttonNext.isEnabledCustom = true
            return
        }

        when (question.type) {
            FeedbackQuestion.QuestionType.TEXT -> {
                requireView().buttonNext.isEnabledCustom = TextValidator(2).check(requireView().editTextAnswer)
            }
            FeedbackQuestion.QuestionType.MULTI, FeedbackQuestion.QuestionType.YESNO -> {
                requireView().buttonNext.isEnabledCustom = selectedButton != null
            }
            else -> {
                requireView().buttonNext.isEnabledCustom = true
            }
        }
    }

    /**
     * Fades in the input for the type and fades out the other three.
     */
    private fun setAnswerType(type: FeedbackQuestion.QuestionType) {
        val active = when(type) {
            FeedbackQuestion.QuestionType.TEXT -> requireView().editTextAnswer
            FeedbackQuestion.QuestionType.MULTI -> requireView().layoutMultiChoice
            FeedbackQuestion.QuestionType.RATING -> requireView().layoutRating
            FeedbackQuestion.QuestionType.YESNO -> requireView().layoutYesNo
        }
        val inactive = mutableListOf(requireView().layoutMultiChoice, requireView().layoutRating, requireView().editTextAnswer, requireView().layoutYesNo)

        inactive.remove(active)
        inactive.forEach { it.fadeOut() }
        active.fadeIn()
    }

    /**
     * Previous is disabled and the progress bar shown while the post runs. The callback undoes
     * both, closes the activity on success and otherwise shows the error or a fallback message.
     */
    private fun submitAnswers() {
        requireView().progressBar.visibility = View.VISIBLE
        requireView().buttonPrevious.isEnabledCustom = false

        Network.feedback.post(feedback.id, answers) { result ->
            requireView().progressBar.visibility = View.GONE
            requireView().buttonPrevious.isEnabledCustom = true
            if (result.isSuccess) {
                activity?.finish()
            } else {
                view?.let { Snack.show(it, result.error ?: errorMessage("submit", "answers")) }
            }
        }
    }
}

/**
 * Sets isEnabled and dims a disabled button to 35% opacity.
 */
private var Button.isEnabledCustom: Boolean
    get() = isEnabled
    set(value) {
        isEnabled = value
        alpha = if (value) 1.0F else 0.35F
    }
