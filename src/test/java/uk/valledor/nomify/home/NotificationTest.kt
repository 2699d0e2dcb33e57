/*
 * Robolectric tests of notifications, reached from the feed's left header button or from the More
 * tab. The first test checks that opening the list records it as seen while leaving each
 * notification unread. It then marks one notification read by tapping it, marks the rest with
 * mark-all, and hands the result back so the feed's unread count resets to zero. The second test
 * leaves the More tab's notification screen right after mark-all, and waits until every request
 * and reply has been handled. Read state is checked in the stub's "notifications" rows.
 */
package uk.valledor.nomify.home

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.valledor.nomify.AppTest
import uk.valledor.nomify.R
import uk.valledor.nomify.activities.NotificationActivity
import uk.valledor.nomify.activities.ProfileActivity
import uk.valledor.nomify.fragments.home.NotificationFragment
import uk.valledor.nomify.models.internal.MoreRow
import uk.valledor.nomify.more.moreTab
import uk.valledor.nomify.more.tapRow
import uk.valledor.nomify.waitFor

@RunWith(RobolectricTestRunner::class)
class NotificationTest : AppTest() {
    /**
     * Only a stored "true" counts as read; a missing key gives null and counts as unread.
     */
    private fun read(id: String) = stubRow("notifications", id).text("isRead") == "true"

    @Test
    fun notificationsAreReadOneOrAllAndTheUnreadCountResets() {
        signIn("employee@valledor.test", "employee123")
        val main = openFeed()
        // The employee starts with two unread notifications.
        waitFor { main.notificationUnreadCount == 2 }
        main.findViewById<View>(R.id.buttonLeftImage).performClick()
        val (request, screen) = launchNext(main, NotificationActivity::class.java)
        waitFor { listTexts(screen.list()).containsAll(listOf("Leave approved", "You received a star", "New comment")) }
        // Viewing the list resets the count, but each notification stays unread until marked.
        waitFor { stubRow("users", "3").text("notificationsSeen") != null }
        assertTrue(!read("111") && !read("112"))

        // Tapping a single notification marks only that one (111) as read and opens a profile.
        tap(screen.list(), "You received a star")
        waitFor { read("111") }
        launchNext(screen, ProfileActivity::class.java)
        assertTrue(!read("112"))

        // Mark-all marks the remaining 112 as read and shows a snackbar.
        screen.findViewById<View>(R.id.buttonRightImage).performClick()
        waitFor { read("112") && shows(screen, "Marked as Read") }
        screen.findViewById<View>(R.id.buttonLeftImage).performClick()
        returnResult(main, request, screen)
        waitFor { main.notificationUnreadCount == 0 }
        // After the result reaches main, all three notifications it holds are read.
        assertEquals(listOf(true, true, true), main.notifications.map { it.isRead })
    }

    @Test
    fun markAllReadAnsweredAfterLeavingFromMoreDoesNotCrash() {
        signIn("employee@valledor.test", "employee123")
        val main = moreTab()
        tapRow<NotificationFragment>(main, MoreRow.NOTIFICATIONS)
        waitFor { listTexts(main.list()).contains("New comment") }
        main.findViewById<View>(R.id.buttonRightImage).performClick()
        // The screen is left right after mark-all, before its reply arrives.
        main.findViewById<View>(R.id.buttonLeftImage).performClick()
        // Running pending fragment transactions removes the notification fragment before the reply
        // is handled.
        main.supportFragmentManager.executePendingTransactions()
        waitFor { read("111") && read("112") }
        // Waits until no request is in flight and the main looper is idle, so a late reply handler
        // runs within the test.
        settle()
    }
}
