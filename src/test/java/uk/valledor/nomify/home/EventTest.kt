/*
 * Robolectric tests that drive the event screen against the stub backend kept by AppTest. Each
 * test signs in, fetches the hosted events of user "2", passes the single result to EventActivity
 * as CBOR, and taps the screen while checking both the views and the stub's stored "going" list.
 * The first test opens the attendee panel and taps going twice, checking the count goes up and
 * back down. The second deletes the event before tapping, so the going request fails after the
 * screen is destroyed, and checks the count is rolled back.
 */
package uk.valledor.nomify.home

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import uk.valledor.nomify.AppTest
import uk.valledor.nomify.R
import uk.valledor.nomify.activities.EventActivity
import uk.valledor.nomify.models.feed.Event
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.waitFor

@RunWith(RobolectricTestRunner::class)
class EventTest : AppTest() {
    /**
     * Reads the stub's stored "going" ids for event "920" as strings, in stored order. It throws
     * if the row or its "going" key is absent.
     */
    private fun going() = stubRow("events", "920")["going"]!!.jsonArray.map { it.jsonPrimitive.content }

    /** Opens the admin's event as the host's profile opens it: the event's CBOR under "event". */
    private fun openEvent(): ActivityController<EventActivity> {
        var hosted: List<Event>? = null
        // The callback runs asynchronously, so waitFor polls until it has set the list; single()
        // below throws unless exactly one hosted event comes back.
        Network.events.getHosted("2") { hosted = it.result }
        waitFor { hosted != null }
        val intent = Intent(RuntimeEnvironment.getApplication(), EventActivity::class.java).putExtra("event", Cbor.encodeToByteArray(hosted!!.single()))
        return Robolectric.buildActivity(EventActivity::class.java, intent).setup()
    }

    @Test
    fun eventShowsAttendeesAndTakesGoingAndNotGoing() {
        signIn("employee@valledor.test", "employee123")
        val screen = openEvent().get()
        assertEquals("Head Office roof terrace, EC1A 1AA", screen.findViewById<TextView>(R.id.textViewAddress).text.toString())

        screen.findViewById<View>(R.id.viewAttendeesClick).performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.layoutAttendees).visibility)
        waitFor { "Alex Morgan" in listTexts(screen.findViewById<RecyclerView>(R.id.recyclerViewAttendees)) }

        screen.findViewById<View>(R.id.viewGoingClick).performClick()
        // Tapping going appends the signed-in user's id after the existing "2", giving ["2", "3"]
        // and a shown count of 2.
        waitFor { going() == listOf("2", "3") }
        assertEquals("2", screen.findViewById<TextView>(R.id.textViewNumGoing).text.toString())
        // The screen reports result code 2 once attendance has changed.
        assertEquals(2, shadowOf(screen).resultCode)
        // A second tap takes the user back off the list, leaving ["2"] and a count of 1.
        screen.findViewById<View>(R.id.viewGoingClick).performClick()
        waitFor { going() == listOf("2") }
        assertEquals("1", screen.findViewById<TextView>(R.id.textViewNumGoing).text.toString())
    }

    @Test
    fun goingThatFailsAfterTheScreenClosedIsUndoneWithoutCrashing() {
        signIn("admin@valledor.test", "admin123")
        val screen = openEvent()
        val fragment = screen.get().eventFragment
        var deleted = false
        // Deleting event "920" on the server first makes the later going request fail.
        Network.events.delete("920") { deleted = it.isSuccess }
        waitFor { deleted }
        screen.get().findViewById<View>(R.id.viewGoingClick).performClick()
        // The local count drops at once from 1 to 0, before any reply.
        assertEquals(0, fragment.event.numGoing)
        // The activity is fully torn down before the failing reply arrives, so the rollback must
        // run with no live screen.
        screen.pause().stop().destroy()
        // The failed request restores the count to 1 on the fragment that outlived its activity.
        waitFor { fragment.event.numGoing == 1 }
    }
}
