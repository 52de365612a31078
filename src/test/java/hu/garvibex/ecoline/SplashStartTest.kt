/*
 * Follows the launch path from a fresh app state: SplashActivity opens MainActivity, which, with
 * no device stored, ends on the add-device destination.
 */
package hu.garvibex.ecoline

import android.os.Looper
import androidx.navigation.Navigation
import androidx.test.ext.junit.runners.AndroidJUnit4
import hu.garvibex.ecoline.activities.MainActivity
import hu.garvibex.ecoline.ui.splashActivity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class SplashStartTest {

    @Before
    fun setUp() = freshApp()

    @Test
    fun splashOpensMainActivityWhichShowsAddDeviceWithNoDeviceStored() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The splash must have started its next activity within 1500 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        // The started intent is handed to the newly built MainActivity, as the launcher path would
        // do.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val nav = Navigation.findNavController(main, R.id.nav_host_fragment)
        // The move to nav_add_device can follow background database work, so the looper is pumped
        // until it lands.
        idleUntil { nav.currentDestination?.id == R.id.nav_add_device }
    }
}
