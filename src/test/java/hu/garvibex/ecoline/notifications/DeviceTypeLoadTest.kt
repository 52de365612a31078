/*
 * Checks that launching SplashActivity loads the device type table from models.csv and that a
 * second launch leaves the row count unchanged. The DEVICE_TYPE_DATABASE preference flag marks the
 * first load as done, and it is what the test waits on. The loaded table is checked for twelve
 * rows and for one model code resolving to its full name.
 */
package hu.garvibex.ecoline.notifications

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import hu.garvibex.ecoline.idleUntil
import hu.garvibex.ecoline.managers.SharedPreferenceHelper
import hu.garvibex.ecoline.ui.splashActivity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job 23: the app's start fills the device type table from models.csv, once. */
@RunWith(AndroidJUnit4::class)
class DeviceTypeLoadTest {

    @Test
    fun startFillsTheDeviceTypeTableFromModelsCsvOnlyOnce() {
        val dao = freshDatabase().deviceTypeDao()!!
        val prefs = SharedPreferenceHelper.defaultPrefs(ApplicationProvider.getApplicationContext())
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        idleUntil { prefs.getBoolean("DEVICE_TYPE_DATABASE", false) }
        assertEquals(12, dao.getAllDeviceType().size)
        assertEquals("Samsung Galaxy S21 5G", dao.getDeviceTypeByType("SM-G991B")?.fullName)

        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // There is no flag change to wait for here, so the looper is drained ten times with 30 ms
        // pauses to give any background load time to run.
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(30) }
        assertEquals(12, dao.getAllDeviceType().size)
    }
}
