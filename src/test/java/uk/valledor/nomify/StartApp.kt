/*
 * Nothing here is asserted. Failures come only from a refused sign-in, a launch that starts no
 * activity, or a timeout while signing in. The output lists the reached activity's fragments, its
 * bottom tabs and every visible non-blank text, so a person can see the start-up path by eye.
 */
package uk.valledor.nomify

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.valledor.nomify.activities.LaunchActivity

/**
 * Starts the app as a user would, under Robolectric with the stub backend up (see README):
 *   mvn -B test -Dtest=StartApp [-Dstart.as=email:password]
 * LaunchActivity routes to a screen; that screen is started and what it shows is printed.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp : AppTest() {
    @Test
    fun start() {
        StubBackend.reset()
        // limit = 2 keeps any further colons inside the password. A value with no colon gives a
        // one-element list, so the destructuring throws.
        System.getProperty("start.as")?.split(":", limit = 2)?.let { (email, password) -> signIn(email, password) }
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val next = shadowOf(launch).nextStartedActivity
        // The class is loaded from the name in the intent LaunchActivity started. The activity is
        // then built with that same intent, so its extras reach it as they would on a device.
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(next.component!!.className) as Class<Activity>
        val screen = Robolectric.buildActivity(type, next).setup().get()
        // Fifty pauses of 20 ms, about one second in all, give replies time to arrive before
        // anything is printed.
        repeat(50) { waitFor { true }; Thread.sleep(20) }

        println("== Reached ${type.simpleName}")
        (screen as? FragmentActivity)?.supportFragmentManager?.fragments?.forEach { println("   fragment: ${it::class.java.simpleName}") }
        screen.findViewById<BottomNavigationView>(R.id.navigation)?.menu?.let { menu ->
            println("   tabs: " + (0 until menu.size()).joinToString { menu.getItem(it).title.toString() })
        }
        println("   shows: " + texts(screen.window.decorView).joinToString(" | "))
    }

    /**
     * Walks the view tree depth first. A hidden view or group ends the walk at that point, so text
     * under a hidden parent is never collected, and blank strings are dropped.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
