/*
 * Round-trips the standard config through storage. A value set through the setter survives, a
 * change made in place survives saveStandard, and clear() leads back to the default.
 * forgetInMemory drops the cached copy between steps, so every read after it has to load from
 * storage rather than memory.
 */
package uk.valledor.nomify.config

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import uk.valledor.nomify.AppTest
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigTest : AppTest() {
    /** Forgets the copy held in memory, as a new process would. */
    private fun forgetInMemory() {
        // Config is an object, so its single instance is the receiver whose field is set to null.
        Config::class.java.getDeclaredField("mStandard").apply { isAccessible = true }.set(Config, null)
    }

    @Test
    fun savesAndLoadsTheStandardConfig() {
        val config = StandardConfig.getDefault()
        config.nominations.isActive = false
        config.holiday.rollover.max = 5
        // Assigning standard alone must persist the config, because the next reads come after the
        // cache is dropped.
        Config.standard = config

        forgetInMemory()
        assertFalse(Config.standard.nominations.isActive)
        assertEquals(5, Config.standard.holiday.rollover.max)

        Config.standard.nominations.isActive = true
        // A change made in place on the loaded config is written by saveStandard, then checked
        // after another reload.
        Config.saveStandard()
        forgetInMemory()
        assertTrue(Config.standard.nominations.isActive)

        Config.clear()
        forgetInMemory()
        assertTrue(Config.standard.isDefault)
    }
}
