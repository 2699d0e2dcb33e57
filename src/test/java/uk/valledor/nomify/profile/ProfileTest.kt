package uk.valledor.nomify.profile

import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config as RoboConfig
import uk.valledor.nomify.AppTest
import uk.valledor.nomify.R
import uk.valledor.nomify.activities.MainActivity
import uk.valledor.nomify.BuildConfig
import uk.valledor.nomify.network.SessionData
import uk.valledor.corenetwork.TokenType
import java.net.HttpURLConnection
import java.net.URL
import uk.valledor.nomify.activities.ProfileActivity
import uk.valledor.nomify.extensions.showProfile
import uk.valledor.nomify.models.core.User
import uk.valledor.nomify.network.Network
import uk.valledor.nomify.people.rows
import uk.valledor.nomify.waitFor

@RunWith(RobolectricTestRunner::class)
@RoboConfig(qualifiers = "h3000dp")
class ProfileTest : AppTest() {
    private lateinit var profile: ActivityController<ProfileActivity>

    /** Opens a colleague's profile as the People list does, and waits for its rows. */
    private fun openProfile(id: String, rowCount: Int): List<String> {
        var user: User? = null
        Network.profile.get(id) { user = it.result }
        waitFor { user != null }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.showProfile(user)
        val intent = generateSequence { shadowOf(main).nextStartedActivity }.first { it.component?.className == ProfileActivity::class.java.name }
        profile = Robolectric.buildActivity(ProfileActivity::class.java, intent).setup()
        val list = profile.get().profileFragment.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { list.childCount == rowCount }
        return rows(list)
    }

    /** Changes a company setting on the stub backend (as its admin, outside the app) and reloads the session. */
    private fun companySetting(key: String, value: String) {
        var token: String? = null
        Network.core.tokenManager.getToken(TokenType.USER) { token = it?.accessToken }
        waitFor { token != null }
        val put = URL("${BuildConfig.BASE_URL}config.json").openConnection() as HttpURLConnection
        put.requestMethod = "PUT"
        put.doOutput = true
        put.setRequestProperty("Authorization", "Bearer $token")
        put.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        put.outputStream.use { it.write("$key=$value".toByteArray()) }
        assertEquals(200, put.responseCode)
        var loaded = false
        SessionData.refreshData { loaded = true }
        waitFor { loaded }
    }

    @Test
    fun profileShowsDetailsStarsEventsAndLeaveWhereTheViewerMay() {
        signIn("admin@valledor.test", "admin123")
        companySetting("profile.show.department", "0")
        val sam = openProfile("3", 8)
        assertEquals("Sam Taylor 1 35", sam[0])
        assertEquals(listOf("Upcoming Holiday", "Holiday Allowance", "Recent Stars"), listOf(sam[1], sam[3], sam[6]))
        assertTrue(sam[2].endsWith("2 Days Family visit"))
        assertEquals("Alex Morgan Above and beyond Thanks for sorting the rota!", sam[7])
        val mine = openProfile("2", 5)
        assertEquals(listOf("Alex Morgan 0 0", "Upcoming Events", "Hosted Events"), listOf(mine[0], mine[1], mine[3]))
        assertTrue(mine[2].contains("Summer party") && mine[4].contains("Summer party"))

        // a colleague who does not approve Alex's leave sees none of it
        signIn("employee@valledor.test", "employee123")
        assertEquals(listOf("Alex Morgan Operations 0 0", "Upcoming Events"), openProfile("2", 5).take(2))
    }
}
