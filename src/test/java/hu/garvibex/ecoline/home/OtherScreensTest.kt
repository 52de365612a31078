/*
 * Smoke test for screens that have no test class of their own. Three fragments are attached one by
 * one to a plain AppCompatActivity host, each in a new FrameLayout container, and each is checked
 * for a view from its layout. The icon chooser activity is then built on its own. One device is
 * stored first so the device main view has something to load, and the test waits until its view
 * model's device LiveData holds it.
 */
package hu.garvibex.ecoline.home

import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.databases.ELRoomDatabase
import hu.garvibex.ecoline.freshApp
import hu.garvibex.ecoline.idleUntil
import hu.garvibex.ecoline.models.DeviceModel
import hu.garvibex.ecoline.ui.deviceListView.DeviceListViewFragment
import hu.garvibex.ecoline.ui.deviceMainView.DeviceMainViewFragment
import hu.garvibex.ecoline.ui.deviceMainView.DeviceMainViewViewModel
import hu.garvibex.ecoline.ui.home.HomeFragment
import hu.garvibex.ecoline.ui.iconChooser.IconChooserActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class OtherScreensTest {

    @Before
    fun setUp() = freshApp()

    @Test
    fun otherScreensOpenWithTheirLayouts() {
        ELRoomDatabase.getDatabase(ApplicationProvider.getApplicationContext()).deviceDAO()!!.addDevice(DeviceModel(hardwareId = "HW1"))
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragments = listOf(HomeFragment(), DeviceListViewFragment(), DeviceMainViewFragment())
        fragments.forEachIndexed { i, fragment ->
            host.setContentView(FrameLayout(host).apply { id = i + 1 })
            host.supportFragmentManager.beginTransaction().add(i + 1, fragment).commitNow()
        }
        // Drains posted main-thread work before any of the fragment views are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("This is home Fragment", fragments[0].requireView().findViewById<TextView>(R.id.text_home).text)
        assertNotNull(fragments[1].requireView().findViewById(R.id.mainViewEventIV))
        assertNotNull(fragments[2].requireView().findViewById(R.id.mainViewEventIV))
        // With one stored device, the main view's page loads that device.
        idleUntil { ViewModelProvider(fragments[2]).get(DeviceMainViewViewModel::class.java).device.value?.hardwareId == "HW1" }

        val icons = Robolectric.buildActivity(IconChooserActivity::class.java).setup().get()
        assertNotNull(icons.findViewById(R.id.iconChooserRecyclerView))
    }
}
