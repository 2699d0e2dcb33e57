/*
 * UI test helpers shared by the home tests, plus Robolectric tests of the home feed, post detail,
 * comments, images and attached documents against the stub backend. The helpers walk view trees to
 * find texts and rows, lay out a RecyclerView tall enough to bind every item, start the next
 * requested activity, and hand results back by hand. Other helpers read the stub's stored JSON to
 * check what the server received. A typical test signs in, opens MainActivity, taps a row, starts
 * the detail screen with launchNext, acts there, passes the result back with returnResult, and
 * then checks both the lists and the stub rows.
 */
package uk.valledor.nomify.home

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.kittinunf.fuel.core.FuelManager
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import uk.valledor.nomify.AppTest
import uk.valledor.nomify.R
import uk.valledor.nomify.StubBackend
import uk.valledor.nomify.activities.FeedDetailActivity
import uk.valledor.nomify.activities.ImageActivity
import uk.valledor.nomify.activities.MainActivity
import uk.valledor.nomify.activities.PostActivity
import uk.valledor.nomify.config.Config
import uk.valledor.nomify.holders.HomeNoticeViewHolder
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.network.SessionData
import uk.valledor.nomify.utilities.DocumentManager
import uk.valledor.nomify.views.DocumentButton
import uk.valledor.nomify.waitFor
import java.util.concurrent.ThreadPoolExecutor

// ---- helpers shared by the feed tests in this package

/** Texts shown under [view], in order. */
fun texts(view: View): List<String> = when {
    // A hidden view hides its whole subtree, because recursion stops here before any children are
    // visited.
    view.visibility != View.VISIBLE -> emptyList()
    // Text is trimmed, and blank labels are dropped, so a TextView adds either nothing or one
    // entry.
    view is TextView -> listOf(view.text.toString().trim()).filter { it.isNotEmpty() }
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Lays the list out tall enough to bind every row, and returns what it shows. */
fun listTexts(list: RecyclerView): List<String> {
    // Exact specs of 1080 by 30000 pixels give the RecyclerView room to bind rows without
    // scrolling, so texts() sees every row that fits within that height.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 30000)
    return texts(list)
}

/**
 * Lists the view and all its descendants depth-first, parents before children. Unlike texts(), it
 * includes hidden views.
 */
fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/**
 * Matches on a trimmed prefix, so "Welcome to" finds "Welcome to the new Nomify app". The first
 * match in tree order wins, and it throws NoSuchElementException when nothing matches.
 */
fun textView(root: View, text: String): TextView = views(root).filterIsInstance<TextView>().first { it.text.toString().trim().startsWith(text) }

/** The list's row that shows [text]. */
fun rowOf(list: RecyclerView, text: String): View {
    // The list is laid out first so that the row holding the text is bound before the search.
    listTexts(list)
    var view: View = textView(list, text)
    // Climbs from the text up to the list's direct child, which is the row view that
    // getChildViewHolder accepts.
    while (view.parent !== list) view = view.parent as View
    return view
}

/** Taps [text] where a user would: the nearest view around it that takes taps. */
fun tap(root: View, text: String) {
    var view: View = textView(root, text)
    // Climbs to the first ancestor with a click listener, so a tap on a label lands on the row or
    // button that handles it.
    while (!view.hasOnClickListeners()) view = view.parent as View
    view.performClick()
}

/** Whether [text] is on screen, counting a snackbar still waiting to animate in. */
fun shows(activity: Activity, text: String) = views(activity.window.decorView).any { it is TextView && it.text.toString() == text }

/**
 * Picks the item whose title equals the given title in the most recently shown popup, then calls
 * the popup's click listener directly. It throws if no popup was shown or no item matches.
 */
fun choosePopup(title: String) {
    val popup = ShadowPopupMenu.getLatestPopupMenu()
    val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == title }
    shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
}

/** Starts the activity of type [T] that the app last asked for, as Android would. */
fun <T : Activity> launchNext(from: Activity, type: Class<T>): Pair<Intent, T> {
    var intent: Intent? = null
    // Each call to nextStartedActivity takes the next queued intent off the queue, so intents for
    // other activities are dropped while polling.
    waitFor { intent = shadowOf(from).nextStartedActivity; intent?.component?.className == type.name }
    // setup() takes the new activity through create, start and resume before the test uses it.
    return intent!! to Robolectric.buildActivity(type, intent).setup().get()
}

/** Hands [child]'s result to [parent] once the child has finished, as Android does. */
fun returnResult(parent: Activity, request: Intent, child: Activity) {
    // The child's result is set by the time it finishes, so waiting for isFinishing avoids reading
    // it early.
    waitFor { child.isFinishing }
    // Delivers the child's result code and data to the parent's result handling under the original
    // request.
    shadowOf(parent).receiveResult(request, shadowOf(child).resultCode, shadowOf(child).resultIntent)
}

fun openFeed(): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // A null list or adapter counts as zero items, so the wait holds until the first feed item
    // arrives.
    waitFor { (activity.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.itemCount ?: 0) > 0 }
    return activity
}

fun Activity.list(): RecyclerView = findViewById(R.id.recyclerView)

/** Signs in as another account, keeping the stub's data. */
fun switchUser(email: String, password: String) {
    // Tokens, session data, network caches and config are all cleared, so nothing from the
    // previous user remains; the stub backend's data is left as it is.
    Network.core.tokenManager.clearTokens()
    SessionData.clear()
    Network.clearCaches()
    Config.clear()
    var signedIn: Boolean? = null
    Network.core.tokenManager.authUser(email, password) { signedIn = it }
    // Only waits for the callback to run. A failed sign-in or refresh is not asserted here.
    waitFor { signedIn != null }
    var loaded: Boolean? = null
    SessionData.refreshData { loaded = it }
    waitFor { loaded != null }
}

/** The stub's stored rows of [table]. */
fun stub(table: String): List<JsonObject> = Json.parseToJsonElement(StubBackend.state()).jsonObject.getValue(table).jsonArray.map { it.jsonObject }

/**
 * Returns null when the key is absent, and the primitive's content otherwise, so a stored boolean
 * true reads as "true".
 */
fun JsonObject.text(key: String): String? = this[key]?.jsonPrimitive?.content

fun stubRow(table: String, id: String) = stub(table).first { it.text("id") == id }

/** Runs the main looper until no request is in flight and every reply that came back has been handled. */
fun settle() = waitFor { (FuelManager.instance.executorService as ThreadPoolExecutor).activeCount == 0 && shadowOf(Looper.getMainLooper()).isIdle }

fun pullToRefresh(layout: SwipeRefreshLayout) {
    // Reads the private refresh listener by reflection and calls it directly, which skips the
    // swipe gesture.
    val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
    (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}

@RunWith(RobolectricTestRunner::class)
class FeedTest : AppTest() {
    /** FileProvider caches its roots statically, so they would point at an earlier test's files dir. */
    @Before
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @Test
    fun feedShowsGroupedSectionsAndRefreshes() {
        // Deletes post 910 straight through the network layer, then checks that a pull-to-refresh
        // drops its row.
        signIn("admin@valledor.test", "admin123")
        val main = openFeed()
        val shown = listTexts(main.list())
        // Smallest sections first, so the four generated "For you" items come last, newest first.
        val sections = listOf("Pinned", "Welcome to the new Nomify app", "Upcoming events", "Summer party", "Latest", "Bake sale on Friday", "For you",
            "Staff survey", "Say hello to New starters", "Wish a happy birthday to Birthdays this week", "Needs your attention")
        // Maps each shown text to the section label it starts with and drops all other text, so
        // both the order of sections and the count of each are checked.
        assertEquals(sections, shown.filter { s -> sections.any { s.startsWith(it) } }.map { s -> sections.first { s.startsWith(it) } })
        // Rows bound again, as when scrolling, add no layout listeners.
        val layoutListeners = ViewTreeObserver::class.java.getDeclaredField("mOnGlobalLayoutListeners").apply { isAccessible = true }.get(main.list().viewTreeObserver)!!
        val listenerCount = { layoutListeners.javaClass.getDeclaredMethod("size").apply { isAccessible = true }.invoke(layoutListeners) }
        val listenersBefore = listenerCount()
        // Rebinding every row stands in for rows being bound again while scrolling.
        main.list().adapter!!.notifyDataSetChanged()
        listTexts(main.list())
        assertEquals(listenersBefore, listenerCount())

        var deleted = false
        Network.posts.delete("910") { deleted = isSuccess }
        waitFor { deleted }
        pullToRefresh(main.findViewById(R.id.swipeRefresh))
        waitFor { "Bake sale on Friday" !in listTexts(main.list()) }

        // A notice row shown again for a notice with nothing to list keeps no panel from before.
        val notice = main.list().getChildViewHolder(rowOf(main.list(), "Needs your attention")) as HomeNoticeViewHolder
        // Doubling the notice's own list gives the right-hand panel something to show.
        val two = notice.notice!!.copy(notices = notice.notice!!.notices.let { it + it })
        notice.bind(two)
        assertEquals(View.VISIBLE, notice.frameLayoutRight.visibility)
        // Binding the same holder with an empty list must hide all three views that the previous
        // bind showed.
        notice.bind(two.copy(notices = emptyList()))
        assertEquals(listOf(View.GONE, View.GONE, View.GONE), listOf(notice.frameLayoutRight, notice.textViewRightNumber, notice.textViewRight).map { it.visibility })
    }

    @Test
    fun companyPostIsEditedAndDeletedFromItsDetailByAnAdmin() {
        signIn("admin@valledor.test", "admin123")
        val main = openFeed()
        // The admin may change the company's post but not a colleague's own post.
        assertEquals(View.VISIBLE, rowOf(main.list(), "Welcome to the new Nomify app").findViewById<View>(R.id.buttonMore).visibility)
        assertEquals(View.GONE, rowOf(main.list(), "Bake sale on Friday").findViewById<View>(R.id.buttonMore).visibility)

        rowOf(main.list(), "Welcome to the new Nomify app").performClick()
        // The detail request intent is kept so the detail's result can later be handed back to
        // main.
        val (detailRequest, detail) = launchNext(main, FeedDetailActivity::class.java)
        detail.findViewById<View>(R.id.buttonLeftImage).performClick()
        choosePopup("Edit")
        val (editRequest, edit) = launchNext(detail, PostActivity::class.java)
        edit.findViewById<EditText>(R.id.editTextSubject).setText("Welcome to Nomify")
        edit.findViewById<View>(R.id.buttonRight).performClick()
        // The first press does not save. The button must read "Save" before the second press sends
        // the edit.
        waitFor { edit.findViewById<TextView>(R.id.buttonRight).text == "Save" }
        edit.findViewById<View>(R.id.buttonRight).performClick()
        // The edit's result goes back to the detail screen, which then shows the new title.
        returnResult(detail, editRequest, edit)
        assertEquals("Welcome to Nomify", stubRow("posts", "900").text("title"))
        waitFor { "Welcome to Nomify" in listTexts(detail.list()) }

        detail.findViewById<View>(R.id.buttonLeftImage).performClick()
        choosePopup("Delete")
        // Deleting finishes the detail screen, and its result makes main drop the post's row.
        returnResult(main, detailRequest, detail)
        assertTrue(stub("posts").none { it.text("id") == "900" })
        assertTrue(listTexts(main.list()).none { it.startsWith("Welcome to") })
    }

    @Test
    fun actionWaitsForTheDocumentsAndTheAuthorSeesWhoTookIt() {
        signIn("employee@valledor.test", "employee123")
        val main = openFeed()
        val row = rowOf(main.list(), "Welcome to the new Nomify app")
        row.findViewById<View>(R.id.layoutAction).performClick()
        // While the attachment is not downloaded, tapping the action shows this message and
        // records nothing.
        waitFor { shows(main, "Please download all documents before marking as read") }

        views(row).filterIsInstance<DocumentButton>().single().performClick()
        // The post's attachment is document "100", of type pdf.
        waitFor { DocumentManager.hasDocument("100", "pdf", main) }
        row.findViewById<View>(R.id.layoutAction).performClick()
        // Once the document is stored, the same tap records an action by user "3" on post "900" in
        // the stub.
        waitFor { stubRow("posts", "900")["actions"]!!.jsonArray.any { it.jsonObject.text("userId") == "3" } }

        switchUser("admin@valledor.test", "admin123")
        val adminMain = openFeed()
        rowOf(adminMain.list(), "Welcome to the new Nomify app").performClick()
        val (_, detail) = launchNext(adminMain, FeedDetailActivity::class.java)
        // The admin's detail shows a count of "2" with both names.
        waitFor { listTexts(detail.list()).containsAll(listOf("2", "have marked as read", "Alex Morgan", "Sam Taylor")) }
    }

    @Test
    fun commentsAreAddedAndDeletedByTheirAuthorOrAnAdmin() {
        signIn("employee@valledor.test", "employee123")
        val main = openFeed()
        rowOf(main.list(), "Bake sale on Friday").performClick()
        val (_, detail) = launchNext(main, FeedDetailActivity::class.java)
        detail.findViewById<EditText>(R.id.editTextComment).setText("Lemon drizzle please")
        detail.findViewById<View>(R.id.buttonSubmit).performClick()
        waitFor { "Lemon drizzle please" in listTexts(detail.list()) }
        val conversation = stubRow("posts", "910").text("conversationId")!!
        // The comment is stored as a message in the conversation that post 910 refers to.
        assertEquals(1, stubRow("conversations", conversation)["messages"]!!.jsonArray.size)

        tap(detail.list(), "Lemon drizzle please")
        choosePopup("Delete")
        waitFor { "Lemon drizzle please" !in listTexts(detail.list()) }
        assertEquals(0, stubRow("conversations", conversation)["messages"]!!.jsonArray.size)

        // A colleague's comment offers no delete to Sam; the admin may delete it.
        rowOf(main.list(), "Welcome to the new Nomify app").performClick()
        val (_, welcome) = launchNext(main, FeedDetailActivity::class.java)
        waitFor { "Great, thanks Sam." in listTexts(welcome.list()) }
        val before = ShadowPopupMenu.getLatestPopupMenu()
        tap(welcome.list(), "Great, thanks Sam.")
        // Tapping someone else's comment shows no new popup, so the latest popup is still the same
        // object.
        assertSame(before, ShadowPopupMenu.getLatestPopupMenu())

        switchUser("admin@valledor.test", "admin123")
        val adminMain = openFeed()
        rowOf(adminMain.list(), "Welcome to the new Nomify app").performClick()
        val (_, adminDetail) = launchNext(adminMain, FeedDetailActivity::class.java)
        waitFor { "Read it, thanks!" in listTexts(adminDetail.list()) }
        tap(adminDetail.list(), "Read it, thanks!")
        choosePopup("Delete")
        waitFor { "Read it, thanks!" !in listTexts(adminDetail.list()) }
        // The admin's delete removes message "96" from conversation "95" in the stub.
        assertTrue(stubRow("conversations", "95")["messages"]!!.jsonArray.none { it.jsonObject.text("id") == "96" })
    }

    @Test
    fun postImageOpensFullScreen() {
        signIn("employee@valledor.test", "employee123")
        val main = openFeed()
        rowOf(main.list(), "Welcome to the new Nomify app").findViewById<View>(R.id.imageViewMain).performClick()
        val (_, screen) = launchNext(main, ImageActivity::class.java)
        assertEquals("Welcome to the new Nomify app", screen.findViewById<TextView>(R.id.textViewTitle).text.toString())
        waitFor { screen.findViewById<ImageView>(R.id.imageView).drawable != null }
        screen.findViewById<View>(R.id.imageView).performClick()
        // Tapping the image hides the title overlay.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.textViewTitle).visibility)
        screen.findViewById<View>(R.id.buttonClose).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun attachedDocumentDownloadsAndOpensThroughTheFileProvider() {
        signIn("employee@valledor.test", "employee123")
        val main = openFeed()
        views(rowOf(main.list(), "Welcome to the new Nomify app")).filterIsInstance<DocumentButton>().single().performClick()
        var open: Intent? = null
        // Polls until a view intent is started. Intents started for anything else are taken off
        // the queue and dropped.
        waitFor { open = shadowOf(main).nextStartedActivity; open?.action == Intent.ACTION_VIEW }
        val uri = open!!.data!!
        assertEquals("uk.valledor.nomify.fileprovider", uri.authority)
        assertEquals("/documents/100.pdf", uri.path)
        // ISO-8859-1 maps each byte to one character, so binary content reads without decoding
        // errors before the "%PDF" header is checked.
        assertTrue(java.io.File(main.filesDir, "100.pdf").readText(Charsets.ISO_8859_1).startsWith("%PDF"))
        // The read-grant flag lets the app that handles the content URI open the file.
        assertTrue(open!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
