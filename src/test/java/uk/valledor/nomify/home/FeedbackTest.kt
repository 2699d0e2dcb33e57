/*
 * Robolectric tests of the feedback questionnaire, reached by tapping the "Staff survey" row in
 * the feed. The first test answers a slider, a yes/no question, a multiple-choice question and a
 * free-text question in order. Along the way it checks the progress bar by recording the
 * rectangles it draws, and checks when Next is enabled. It then reads the submitted answers back
 * from the stub's "feedback" row "120". The second test destroys the screen before the
 * questionnaire loads and waits for the load to finish without a crash.
 */
package uk.valledor.nomify.home

import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.valledor.nomify.AppTest
import uk.valledor.nomify.R
import uk.valledor.nomify.activities.FeedbackActivity
import uk.valledor.nomify.fragments.FeedbackSplashFragment
import uk.valledor.nomify.waitFor
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FeedbackTest : AppTest() {
    @Test
    fun questionnaireTakesEachAnswerTypeBlocksOnRequiredAndSubmits() {
        signIn("employee@valledor.test", "employee123")
        val main = openFeed()
        rowOf(main.list(), "Staff survey").performClick()
        val (_, screen) = launchNext(main, FeedbackActivity::class.java)
        waitFor { screen.findViewById<View>(R.id.buttonStart).visibility == View.VISIBLE }
        screen.findViewById<View>(R.id.buttonStart).performClick()
        waitFor { screen.findViewById<TextView>(R.id.textViewQuestion)?.text == "How happy are you at work?" }
        val next = screen.findViewById<Button>(R.id.buttonNext)

        // Progress 7 is stored as the value "8", as the expected answers below show.
        screen.findViewById<SeekBar>(R.id.seekBar).progress = 7
        next.performClick()
        // the bar's filled part moves on to the second of four questions
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val drawn = mutableListOf<RectF>()
        // A bare Canvas subclass records every rectangle the bar draws: the first is taken as the
        // full track and the second as its filled part.
        screen.findViewById<View>(R.id.questionProgressView).draw(object : Canvas() {
            override fun drawRect(rect: RectF, paint: Paint) { drawn += RectF(rect) }
        })
        // The expected filled fraction of 1/3 matches one step of the three between four
        // questions.
        assertEquals(1 / 3f, drawn[1].width() / drawn[0].width(), 0.01f)
        assertEquals("Would you recommend us as an employer?", screen.findViewById<TextView>(R.id.textViewQuestion).text)
        // On the yes/no question, Next stays disabled until an answer is chosen.
        assertFalse(next.isEnabled)
        screen.findViewById<View>(R.id.buttonYes).performClick()
        assertTrue(next.isEnabled)
        next.performClick()
        // On the multiple-choice question, Next is already enabled before any choice.
        assertTrue(next.isEnabled)
        screen.findViewById<View>(R.id.buttonMultiNeutral).performClick()
        next.performClick()
        screen.findViewById<EditText>(R.id.editTextAnswer).setText("More coffee")
        next.performClick()
        // On the last question, the Next button reads "Submit".
        assertEquals("Submit", next.text)
        next.performClick()

        waitFor { screen.isFinishing }
        val answers = stubRow("feedback", "120")["answers"]!!.jsonArray.single().jsonObject["answers"]!!.jsonArray.map { it.jsonObject }
        // Expected values: the slider's 7 stored as "8", Yes as "1", the neutral choice as "5",
        // and the free text as typed.
        assertEquals(listOf("121" to "8", "122" to "1", "123" to "5", "124" to "More coffee"), answers.map { it.text("question_id") to it.text("value") })
    }

    @Test
    fun questionnaireThatLoadsAfterTheScreenClosedDoesNotCrash() {
        signIn("employee@valledor.test", "employee123")
        val main = openFeed()
        rowOf(main.list(), "Staff survey").performClick()
        var intent: Intent? = null
        waitFor { intent = shadowOf(main).nextStartedActivity; intent != null }
        // Closed at once, before the questionnaire has loaded.
        val screen = Robolectric.buildActivity(FeedbackActivity::class.java, intent).create().start()
        val splash = screen.get().supportFragmentManager.fragments.single() as FeedbackSplashFragment
        screen.stop().destroy()
        // The load finishes on a splash fragment whose activity is gone; the test passes if this
        // completes without throwing.
        waitFor { splash.feedback != null }
    }
}
