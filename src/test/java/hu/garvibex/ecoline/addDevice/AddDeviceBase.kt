/*
 * Shared setup and helpers for the add-device tests. setUp clears static app state with freshApp,
 * starts an ELApiStandIn server whose URL it puts in elapi.url, and registers a gallery for image
 * picks; tearDown clears the state again, stops the server and removes the property. start builds
 * MainActivity and waits for a destination and then for its loading dialog to close; the remaining
 * helpers type, tap, answer the wallpaper picker and read the pager's current device name.
 */
package hu.garvibex.ecoline.addDevice

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager2.widget.ViewPager2
import elapistandin.ELApiStandIn
import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.activities.MainActivity
import hu.garvibex.ecoline.databases.ELRoomDatabase
import hu.garvibex.ecoline.freshApp
import hu.garvibex.ecoline.gallery
import hu.garvibex.ecoline.grantWallpaperPermissions
import hu.garvibex.ecoline.idleUntil
import hu.garvibex.ecoline.idleUntilLoaded
import hu.garvibex.ecoline.models.DeviceModel
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Fresh database, pager position and API stand-in per test; MainActivity started as the launcher would. */
abstract class AddDeviceBase {
    lateinit var api: ELApiStandIn
    val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * A getter rather than a stored value, so it never keeps hold of a database that freshApp has
     * closed.
     */
    val dao get() = ELRoomDatabase.getDatabase(app).deviceDAO()!!

    @Before
    fun setUp() {
        freshApp()
        api = ELApiStandIn().start()
        System.setProperty("elapi.url", api.url)
        gallery()
    }

    @After
    fun tearDown() {
        // freshApp runs before the server stops, closing the database and dropping requests still
        // in flight.
        freshApp()
        api.stop()
        System.clearProperty("elapi.url")
    }

    fun start(destination: Int): Pair<MainActivity, NavController> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = Navigation.findNavController(main, R.id.nav_host_fragment)
        // Navigation is waited for first and the loading dialog after it; both waits fail with an
        // AssertionError after 5 s.
        idleUntil { nav.currentDestination?.id == destination }
        idleUntilLoaded()
        return main to nav
    }

    /** Stores [device] and opens registration step two on it from the device container. */
    fun startStepTwo(device: DeviceModel = DeviceModel(hardwareId = "hw1")): Pair<MainActivity, NavController> {
        // The device is stored before MainActivity starts, so the app opens on the device
        // container rather than on add-device.
        dao.addDevice(device)
        val (main, nav) = start(R.id.nav_device_container)
        // Step two is opened directly with the hwId argument, skipping step one.
        nav.navigate(R.id.nav_register_device_step_two, bundleOf("hwId" to device.hardwareId))
        settle()
        return main to nav
    }

    /**
     * Advances the main looper's clock by ms, running whatever falls due in that time.
     */
    fun settle(ms: Long = 200) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun MainActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    fun MainActivity.tap(id: Int) = findViewById<View>(id).performClick()
    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** With the camera and storage granted, taps the wallpaper edit icon and answers the picker it opens with the given result. */
    fun MainActivity.pickWallpaper(result: Intent) {
        grantWallpaperPermissions()
        tap(R.id.imageSmallEdit)
        // -1 is Activity.RESULT_OK; the result answers the intent that the edit icon has just
        // started for result.
        shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, -1, result)
    }

    /** Name shown on the pager's current device page. */
    fun pageName(pager: ViewPager2): String = ((pager.getChildAt(0) as RecyclerView)
        .findViewHolderForAdapterPosition(pager.currentItem)!!.itemView
        .findViewById<TextView>(R.id.mainViewDeviceName)).text.toString()
}

