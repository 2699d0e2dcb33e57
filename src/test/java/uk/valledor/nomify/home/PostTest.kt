/*
 * Robolectric tests that drive PostActivity from the feed through its compose step (bar button
 * "Next") and its details step ("Submit" for a new item, "Save" for an edit). Each test signs in,
 * opens the feed, starts the post screen and fills its fields. It answers picker requests by hand
 * through shadow results, then hands the screen's result back to the feed. It then checks the feed
 * rows and the stub backend's rows. The last test leaves steps while server answers are still
 * pending and passes if nothing throws.
 */
package uk.valledor.nomify.home

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.joda.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import uk.valledor.nomify.AppTest
import uk.valledor.nomify.R
import uk.valledor.nomify.activities.PostActivity
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.utilities.DocumentManager
import uk.valledor.nomify.views.DocumentButton
import uk.valledor.nomify.waitFor
import java.io.ByteArrayInputStream
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class PostTest : AppTest() {
    /**
     * Bytes decoded from the Base64 literal, served as the content of the gallery URI in the first
     * test so the image step has real bytes to read.
     */
    private val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")

    /** Answers the screen [post] last opened for a result (a picker) with [data]. */
    private fun pick(post: Activity, data: Intent) {
        // Held outside the lambda because the waited check both reads the next request and stores
        // it for the reply.
        var request: Intent? = null
        // Robolectric's nextStartedActivityForResult removes the entry it returns, so each call
        // answers the next picker once; the tap that starts the picker must come first.
        waitFor { request = shadowOf(post).nextStartedActivityForResult?.intent; request != null }
        // Replying against the same intent that was started lets the screen match the result to
        // its request code.
        shadowOf(post).receiveResult(request, Activity.RESULT_OK, data)
    }

    /**
     * Clicks the bar's right button only once it is visible and shows [text], so a tap meant for
     * the details step ("Submit" or "Save") is never taken by the compose step's "Next".
     */
    private fun barRight(activity: Activity, text: String) {
        // The safe call with "== true" treats a missing button as not ready yet, instead of
        // failing the wait.
        waitFor { activity.findViewById<TextView>(R.id.buttonRight)?.let { it.visibility == View.VISIBLE && it.text == text } == true }
        activity.findViewById<View>(R.id.buttonRight).performClick()
    }

    /**
     * The admin builds a post with an image, a PDF, a department and a user as recipients,
     * priority and an action, then checks each of them in the saved stub row.
     */
    @Test
    fun adminCreatesPostWithImageDocumentRecipientsPriorityAndAction() {
        signIn("admin@valledor.test", "admin123")
        val main = openFeed()
        main.findViewById<View>(R.id.buttonRightImage).performClick()
        // launchNext gives both the intent the feed started and the post activity; the intent is
        // kept so the result can be returned to the feed at the end.
        val (request, post) = launchNext(main, PostActivity::class.java)
        post.findViewById<EditText>(R.id.editTextSubject).setText("Parking update")
        post.findViewById<EditText>(R.id.editTextMessage).setText("The car park is closed on Monday.")

        val image = Uri.parse("content://gallery/photo.png")
        // A supplier hands out a fresh stream on every open, whereas the document below is
        // registered as one single stream.
        shadowOf(post.contentResolver).registerInputStreamSupplier(image) { ByteArrayInputStream(png) }
        post.findViewById<View>(R.id.buttonImage).performClick()
        pick(post, Intent().setData(image))
        val document = Uri.parse("content://files/rota.pdf")
        shadowOf(post.contentResolver).registerInputStream(document, ByteArrayInputStream("%PDF-1.4 rota".toByteArray()))
        post.findViewById<View>(R.id.buttonDocument).performClick()
        pick(post, Intent().setData(document))
        // The document upload finishes asynchronously; waiting for DocumentManager to hold an
        // unlinked document keeps Next from being tapped before it exists. The list is checked
        // empty again at the end, once the post has taken it.
        waitFor { DocumentManager.unlinkedDocuments.isNotEmpty() }
        barRight(post, "Next")

        waitFor { post.findViewById<TextView>(R.id.buttonRight)?.text == "Submit" }
        // Tapping the priority label is the only priority step here, and the saved row's
        // isPriority is asserted "true" afterwards.
        post.findViewById<View>(R.id.textViewPriority).performClick()
        // Spinner position 1 is what the saved action "agree" is checked against.
        post.findViewById<Spinner>(R.id.spinnerAction).setSelection(1)
        post.findViewById<View>(R.id.buttonDepartments).performClick()
        // The departments picker is shown inside fragmentFrame, so its rows are waited for by text
        // over the whole window before one is tapped.
        waitFor { views(post.window.decorView).any { it is TextView && it.text == "Operations" } }
        tap(post.findViewById(R.id.fragmentFrame), "Operations")
        // The left bar button leaves the picker; buttonUsers showing again means the details step
        // is back.
        post.findViewById<View>(R.id.buttonLeftImage).performClick()
        waitFor { post.findViewById<View>(R.id.buttonUsers) != null }
        post.findViewById<View>(R.id.buttonUsers).performClick()
        // The users list loads from the stub, so the row is waited for before it is tapped.
        waitFor { post.findViewById<RecyclerView>(R.id.recyclerView)?.let { "Sam Taylor" in listTexts(it) } == true }
        tap(post.list(), "Sam Taylor")
        post.findViewById<View>(R.id.buttonLeftImage).performClick()
        // Both chosen recipients must show in layoutRecipients before Submit, or the post could be
        // sent without them.
        waitFor { post.findViewById<View>(R.id.layoutRecipients)?.let { texts(it).containsAll(listOf("Sam Taylor", "Operations")) } == true }
        barRight(post, "Submit")
        // Passes the post screen's result to the feed under the original request, which is what
        // makes the feed reload.
        returnResult(main, request, post)

        waitFor { "Parking update" in listTexts(main.list()) }
        val saved = stub("posts").last()
        assertEquals("Parking update", saved.text("title"))
        assertEquals("true", saved.text("isPriority"))
        assertEquals("agree", saved.text("action"))
        // Recipients are stored as lists of ids, one department and one user here.
        assertEquals(listOf("10"), saved["departments"]!!.jsonArray.map { it.jsonPrimitive.content })
        assertEquals(listOf("3"), saved["users"]!!.jsonArray.map { it.jsonPrimitive.content })
        assertNotNull(saved.text("image"))
        // The PDF counts as attached only when a document row carries the new post's id as
        // resourceId and the extension "pdf".
        assertTrue(stub("documents").any { it.text("resourceId") == saved.text("id") && it.text("ext") == "pdf" })
        assertTrue(DocumentManager.unlinkedDocuments.isEmpty())
    }

    /**
     * An employee who may only create events fills an event, picks date, time and place, then
     * edits it and deletes it from the feed.
     */
    @Test
    fun eventIsCreatedEditedAndDeletedFromTheFeed() {
        signIn("employee@valledor.test", "employee123")
        val main = openFeed()
        main.findViewById<View>(R.id.buttonRightImage).performClick()
        var request: Intent? = null
        waitFor { request = shadowOf(main).nextStartedActivity; request != null }
        // The activity is built by hand from the started intent, and not with launchNext, so that
        // the controller can drive its lifecycle around the place picker below.
        val screen = Robolectric.buildActivity(PostActivity::class.java, request).setup()
        val post = screen.get()
        // Sam may create events but not posts, so the screen is fixed to an event.
        assertEquals(View.GONE, post.findViewById<View>(R.id.checkboxEvent).visibility)
        post.findViewById<EditText>(R.id.editTextSubject).setText("Quiz night")
        post.findViewById<EditText>(R.id.editTextMessage).setText("Teams of four.")
        barRight(post, "Next")

        waitFor { post.findViewById<TextView>(R.id.buttonRight)?.text == "Submit" }
        // A date seven days after today (Joda LocalDate), so the value changes from one run to the
        // next.
        val day = LocalDate().plusDays(7)
        post.findViewById<View>(R.id.textViewDate).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(day.year, day.monthOfYear - 1, day.dayOfMonth) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        post.findViewById<View>(R.id.textViewTime).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(19, 30) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        post.findViewById<View>(R.id.textViewLocation).performClick()
        // The place picker covers the screen, which starts again before the place comes back.
        screen.pause().stop().restart()
        // The extras "name", "address" and "postal_code" are the place result; postal_code is read
        // back below as the saved location's "postcode".
        pick(post, Intent().putExtra("name", "The Crown").putExtra("address", "10 High Street, London").putExtra("postal_code", "N1 9GU"))
        screen.resume()
        barRight(post, "Submit")
        // request is a var captured by the wait lambda, so it needs the non-null assertion.
        returnResult(main, request!!, post)

        waitFor { "Quiz night" in listTexts(main.list()) }
        // The feed row shows the place name, the postcode and the time picked above.
        assertTrue(listTexts(main.list()).containsAll(listOf("The Crown", "N1 9GU", "19:30")))
        val saved = stub("events").last()
        assertEquals("N1 9GU", saved["location"]!!.jsonObject.text("postcode"))

        // Edit and Delete come from the row's overflow popup; choosePopup picks the item by its
        // title.
        rowOf(main.list(), "Quiz night").findViewById<View>(R.id.buttonMore).performClick()
        choosePopup("Edit")
        val (editRequest, edit) = launchNext(main, PostActivity::class.java)
        edit.findViewById<EditText>(R.id.editTextSubject).setText("Quiz night final")
        barRight(edit, "Next")
        // In edit mode the details step's button reads "Save", not "Submit".
        barRight(edit, "Save")
        returnResult(main, editRequest, edit)
        waitFor { "Quiz night final" in listTexts(main.list()) }
        // The stub row is found by the id saved at creation, so this checks the same event was
        // renamed and not copied.
        assertEquals("Quiz night final", stubRow("events", saved.text("id")!!).text("name"))

        rowOf(main.list(), "Quiz night final").findViewById<View>(R.id.buttonMore).performClick()
        choosePopup("Delete")
        waitFor { "Quiz night final" !in listTexts(main.list()) }
        // Deletion is checked both in the feed and by the id no longer being in the stub's events.
        assertTrue(stub("events").none { it.text("id") == saved.text("id") })
    }

    /**
     * Leaves a step before its server answer arrives, once after a save that succeeds and once
     * after a save refused because the post was deleted in between. It has no assertions: it
     * passes if the late answers throw nothing.
     */
    @Test
    fun answersThatArriveAfterLeavingAStepDoNotCrash() {
        signIn("admin@valledor.test", "admin123")
        val main = openFeed()
        // The seeded post with one document, which the stub keeps as document "100" and post
        // "900".
        rowOf(main.list(), "Welcome to the new Nomify app").findViewById<View>(R.id.buttonMore).performClick()
        choosePopup("Edit")
        val (_, edit) = launchNext(main, PostActivity::class.java)
        edit.findViewById<EditText>(R.id.editTextSubject).setText("Welcome to Nomify")
        // The document is removed, and Next tapped before the server answers.
        views(edit.findViewById(R.id.documentLayout)).filterIsInstance<DocumentButton>().single().performClick()
        choosePopup("Remove Document")
        barRight(edit, "Next")
        // Runs the step change at once, so the document's answer reaches a step that has already
        // gone.
        edit.supportFragmentManager.executePendingTransactions()
        // The removal is done once the stub's document row no longer links to the post.
        waitFor { stubRow("documents", "100").text("resourceId") == "" }
        // Saved, then back before the answer: once as saved, once as refused (the post was deleted meanwhile).
        barRight(edit, "Save")
        edit.onBackPressed()
        edit.supportFragmentManager.executePendingTransactions()
        waitFor { stubRow("posts", "900").text("title") == "Welcome to Nomify" }
        // The first round is complete before the post is deleted for the second round.
        settle()
        barRight(edit, "Next")
        var deleted = false
        // isSuccess is read from the callback's receiver; the delete goes straight through
        // Network, outside the screen.
        Network.posts.delete("900") { deleted = isSuccess }
        waitFor { deleted }
        // This save targets the deleted post, so its answer is the refusal that now reaches a left
        // step.
        barRight(edit, "Save")
        edit.onBackPressed()
        edit.supportFragmentManager.executePendingTransactions()
        settle()
    }
}
