/*
 * Tests the single device page shown inside MainActivity's device container against an
 * ELApiStandIn server, and defines top-level helpers that the other test files import from here.
 * standInWithDevice resets the app, starts the server, points the app at it through elapi.url, and
 * stores HW1 as "Garage" locally and, optionally, as registered at the server. openDevicePage then
 * builds MainActivity and waits until the first page has been removed and added again and its
 * status fetch answered. Tests drive the page through touches, long clicks, local STATUS
 * broadcasts and activity results. They read back the status text, the button's drawable, the
 * stored armed state and the server's state.
 */
package hu.garvibex.ecoline.singleDevice

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.os.Environment
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.Navigation
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvibex.elapilibrary.services.ApiService
import elapistandin.ELApiStandIn
import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.ShadowFileImageDecoder
import hu.garvibex.ecoline.activities.MainActivity
import hu.garvibex.ecoline.databases.ELRoomDatabase
import hu.garvibex.ecoline.freshApp
import hu.garvibex.ecoline.helpers.ViewPagerHelper
import hu.garvibex.ecoline.idleUntil
import hu.garvibex.ecoline.idleUntilLoaded
import hu.garvibex.ecoline.managers.AndroidAppIDManager
import hu.garvibex.ecoline.models.DeviceModel
import hu.garvibex.ecoline.models.NotificationModel
import hu.garvibex.ecoline.ui.deviceContainer.DeviceContainer
import hu.garvibex.ecoline.ui.deviceSettingsActivity.DeviceSettingsActivity
import hu.garvibex.ecoline.ui.notificationViewPager.NotificationViewPager
import hu.garvibex.ecoline.ui.singleDevice.SingleDeviceFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.Socket
import java.net.URL
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

/**
 * The application context of the running test, fetched again on every access.
 */
val app: Application get() = ApplicationProvider.getApplicationContext()

/** Starts the stand-in, points the app at it and stores device HW1 locally and (when [registered]) at the stand-in. */
fun standInWithDevice(armed: Boolean = false, registered: Boolean = true, angle: Int? = null): ELApiStandIn {
    // freshApp runs first, so the device and registration below go into a reset app.
    freshApp()
    val api = ELApiStandIn().start()
    System.setProperty("elapi.url", api.url)
    // The server keeps registrations per hardware id, then per app id. Being registered here means
    // this app's id is stored under HW1. The tests with registered = false expect
    // unableToLocateDevice.
    val appId = AndroidAppIDManager.getAppID(app)
    if (registered) {
        api.registrations["HW1"] = ConcurrentHashMap(mapOf(appId to ELApiStandIn.Registration("HW1", appId, "", "user", "")))
        // Every setting in PUSH_SETTING_NAMES starts with true for both flags.
        api.pushSettings["HW1"] = ELApiStandIn.PUSH_SETTING_NAMES.map { ELApiStandIn.PushSetting(it, true, true) }
    }
    // The server's armed state is set even when HW1 is not registered there.
    api.armed["HW1"] = armed
    ELRoomDatabase.getDatabase(app).deviceDAO()!!.addDevice(
        DeviceModel(hardwareId = "HW1", rawPassword = "old", userName = "user", deviceName = "Garage", deviceImageRotationAngel = angle))
    return api
}

/**
 * The tests write the wallpaper here, in the app's external pictures directory under the hardware
 * id, and expect the page to show it.
 */
fun wallpaperFile() = File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "HW1.txt")

fun writeWallpaper(width: Int) = wallpaperFile().outputStream().use {
    // A PNG 5 px high of the given width. The tests tell wallpapers apart by width alone, for
    // example 7 against 9.
    Bitmap.createBitmap(width, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
}

/**
 * With no active network info, the app reports no network instead of sending a request.
 */
fun noNetwork() = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)

fun latestToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

/** Runs the main looper until every request of the API client has been answered. */
fun idleUntilAnswered() {
    // runningRequests is a private static field, read with get(null). Each of its values is cast
    // to a Set, and the wait ends once every set is empty.
    val running = ApiService::class.java.getDeclaredField("runningRequests").apply { isAccessible = true }.get(null) as Map<*, *>
    idleUntil { running.values.all { (it as Set<*>).isEmpty() } }
}

/** MainActivity set up by its start controller, with [callbacks] on its fragment manager, which holds the device pages. */
fun mainWith(callbacks: FragmentManager.FragmentLifecycleCallbacks): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java).also { it.get().supportFragmentManager.registerFragmentLifecycleCallbacks(callbacks, false) }.setup()

/** The device container opened by MainActivity's start controller, with its first page resumed and its status fetched. */
fun openDevicePage(): Pair<ActivityController<MainActivity>, SingleDeviceFragment> {
    // Set as soon as any SingleDeviceFragment is destroyed, which is the first page being removed.
    // Once true, it stays true.
    var removed = false
    val controller = mainWith(object : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) { removed = removed || f is SingleDeviceFragment }
    })
    // The one resumed page. It is null when no page is resumed, and also when more than one is.
    fun page() = controller.get().supportFragmentManager.fragments.filterIsInstance<SingleDeviceFragment>().singleOrNull { it.isResumed }
    // 150 ms after it opens, the container sets its pager's adapter again through a background coroutine: the page is
    // removed, which unsubscribes, and added again, which fetches 200 ms after it resumes.
    idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); removed && page() != null }
    idleUntilAnswered()
    // After the first wait covers the requests sent on resume, one second of looper time lets the
    // delayed fetch start, and the next wait lets it be answered.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    idleUntilAnswered()
    return controller to page()!!
}

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowFileImageDecoder::class])
class SingleDeviceFragmentTest {
    private lateinit var api: ELApiStandIn

    /**
     * Stops whichever server api holds and resets the app after each test.
     */
    @After
    fun tearDown() = api.stop().also { freshApp() }

    private val SingleDeviceFragment.status get() = requireView().findViewById<TextView>(R.id.mainViewTutorialText).text.toString()
    private val SingleDeviceFragment.button get() = requireView().findViewById<ImageView>(R.id.mainViewEventIV)
    /**
     * The resource id the button's background was created from. This is how the armed, disarmed
     * and refresh images are told apart.
     */
    private fun SingleDeviceFragment.buttonImage() = shadowOf(button.background).createdFromResId
    /**
     * A second device, HW2 named "Gate", stored locally but not at the server.
     */
    private fun addGate() = ELRoomDatabase.getDatabase(app).deviceDAO()!!.addDevice(DeviceModel(hardwareId = "HW2", deviceName = "Gate"))
    private fun storedArmed() = ELRoomDatabase.getDatabase(app).deviceDAO()!!.getDeviceByHwId("HW1")?.isArmed
    private fun pullToRefresh(page: SingleDeviceFragment) {
        // An ACTION_UP on the page's root view is treated as the end of a pull and starts a
        // refresh. The wait lets its fetch be answered.
        page.requireView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        idleUntilAnswered()
    }

    @Test
    fun pageShowsNameWallpaperAndStateAndPullToRefreshFetchesIt() {
        api = standInWithDevice(armed = false, angle = 90)
        writeWallpaper(7)
        val (controller, page) = openDevicePage()
        val view = page.requireView()
        assertEquals("Garage", view.findViewById<TextView>(R.id.mainViewDeviceName).text.toString())
        val wallpaper = view.findViewById<ImageView>(R.id.mainViewImage)
        assertEquals(7, (wallpaper.drawable as BitmapDrawable).bitmap.width)
        assertEquals(90f, wallpaper.rotation)
        assertEquals(app.getString(R.string.device_status_push_to_arm), page.status)
        // The stored isArmed is expected to be the opposite of the server's armed value: false at
        // the server gives true here, and after the refresh below, true gives false.
        assertEquals(true, storedArmed())

        api.armed["HW1"] = true
        pullToRefresh(page)
        assertEquals(app.getString(R.string.device_status_push_to_disarm), page.status)
        idleUntil { storedArmed() == false }

        // Pausing the activity must remove the page's state subscription from the server.
        assertTrue(api.stateSubscribers.isNotEmpty())
        controller.pause()
        idleUntilAnswered()
        assertTrue(api.stateSubscribers.isEmpty())
    }

    @Test
    fun longPressFiresEventPlaysFramesAndNextStatusShowsNewState() {
        api = standInWithDevice(armed = false)
        val (_, page) = openDevicePage()
        // The long click fires the event. The server then holds armed as true, and the button runs
        // a 36-frame animation starting at anim_armed1.
        assertTrue(page.button.performLongClick())
        idleUntilAnswered()
        assertEquals(true, api.armed["HW1"])
        val frames = page.button.background as AnimationDrawable
        assertEquals(36, frames.numberOfFrames)
        assertEquals(R.drawable.anim_armed1, shadowOf(frames.getFrame(0)).createdFromResId)
        assertTrue(frames.isRunning)

        // The next fetch shows the new state in the status text.
        pullToRefresh(page)
        assertEquals(app.getString(R.string.device_status_push_to_disarm), page.status)
    }

    @Test
    fun statusBroadcastShowsTheThreeStatesForThisDeviceOnly() {
        api = standInWithDevice(armed = true)
        val (_, page) = openDevicePage()
        // Sends a STATUS broadcast shaped like a statesChanges push, with states as a JSON string
        // inside the data JSON. The main looper is then run so the page handles it at once.
        fun push(hwId: String, value: String) = LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("STATUS").putExtra("data",
            """{"hwId":"$hwId","type":"statesChanges","states":"[{\"hwId\":\"$hwId\",\"sarm\":[{\"index\":0,\"value\":\"$value\"}]}]"}""")).also { shadowOf(Looper.getMainLooper()).idle() }

        // A broadcast for HW2 leaves HW1's page on its armed text.
        push("HW2", "1")
        assertEquals(app.getString(R.string.device_status_push_to_disarm), page.status)
        // For HW1, value 1 gives push_to_arm, the disarmed image and a stored true. Value 3 gives
        // the armed image. Value 0 gives the refresh image and clears the stored state to null.
        push("HW1", "1")
        assertEquals(app.getString(R.string.device_status_push_to_arm), page.status)
        assertEquals(R.drawable.house_disarmed, page.buttonImage())
        idleUntil { storedArmed() == true }
        push("HW1", "3")
        assertEquals(app.getString(R.string.device_status_push_to_disarm), page.status)
        assertEquals(R.drawable.house_armed, page.buttonImage())
        push("HW1", "0")
        assertEquals(R.drawable.armed_full_refresh_house, page.buttonImage())
        idleUntil { storedArmed() == null }
    }

    @Test
    fun unseenCounterCountsThisDevicesUnseenEvents() {
        api = standInWithDevice()
        val dao = ELRoomDatabase.getDatabase(app).notificationDAO()!!
        // Two unseen HW1 events count. The seen one and HW2's event do not, giving a counter of 2.
        listOf("HW1" to false, "HW1" to false, "HW1" to true, "HW2" to false).forEach { (hw, seen) ->
            dao.addNotification(NotificationModel(hardwareId = hw, type = "cidt", timestamp = "1", isSeen = seen))
        }
        val (_, page) = openDevicePage()
        val counter = page.requireView().findViewById<TextView>(R.id.unseenNotification)
        // The counter becomes visible once the count has loaded.
        idleUntil { counter.visibility == View.VISIBLE }
        assertEquals("2", counter.text.toString())
    }

    @Test
    fun iconsOpenDeviceSettingsAndNotificationsAndANewImageIsShown() {
        api = standInWithDevice()
        val (controller, page) = openDevicePage()
        val main = controller.get()
        // The settings icon starts DeviceSettingsActivity with hwId HW1, and the notifications
        // view starts NotificationViewPager.
        main.supportActionBar!!.customView.findViewById<View>(R.id.settingsIcon).performClick()
        val settings = shadowOf(main).nextStartedActivity
        assertEquals(DeviceSettingsActivity::class.java.name, settings.component!!.className)
        assertEquals("HW1", settings.getStringExtra("hwId"))
        page.requireView().findViewById<View>(R.id.mainViewNotifications).performClick()
        assertEquals(NotificationViewPager::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        writeWallpaper(9)
        // An OK result with hasNewImage makes the page load the wallpaper file again, which is now
        // 9 px wide.
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, Intent().putExtra("hasNewImage", true))
        idleUntil { (page.requireView().findViewById<ImageView>(R.id.mainViewImage).drawable as? BitmapDrawable)?.bitmap?.width == 9 }
    }

    @Test
    fun deviceErrorInStatusShowsItsErrorStringAndNoNetworkShowsItsText() {
        // HW1 is not registered at the server, so the status shows unableToLocateDevice with the
        // refresh image, and the stored state stays null.
        api = standInWithDevice(registered = false)
        val (_, page) = openDevicePage()
        assertEquals(app.getString(R.string.unableToLocateDevice), page.status)
        assertEquals(R.drawable.armed_full_refresh_house, page.buttonImage())
        assertEquals(null, storedArmed())

        // After noNetwork, a refresh shows the no-network text, and a long click only shows it as
        // a toast.
        noNetwork()
        pullToRefresh(page)
        assertEquals(app.getString(R.string.no_network_available), page.status)
        page.button.performLongClick()
        assertEquals(app.getString(R.string.no_network_available), latestToast())
    }

    @Test
    fun fireEventErrorShowsItsErrorStringAndNoFrames() {
        api = standInWithDevice(armed = true)
        val (_, page) = openDevicePage()
        // Registrations are cleared after the page has loaded, so the status still shows armed but
        // the fire event fails.
        api.registrations.clear()
        page.button.performLongClick()
        idleUntilAnswered()
        assertEquals(app.getString(R.string.unableToLocateDevice), latestToast())
        // On error, no frames run and the armed image stays.
        assertFalse(page.button.background is AnimationDrawable)
        assertEquals(R.drawable.house_armed, page.buttonImage())
    }

    @Test
    fun eventButtonWorksAgainOnceTheRefreshHasAnsweredOrFoundNoNetwork() {
        api = standInWithDevice()
        val (_, page) = openDevicePage()
        pullToRefresh(page)
        // Whether the refresh was answered or found no network, the event button must end enabled.
        assertTrue(page.button.isEnabled)
        noNetwork()
        pullToRefresh(page)
        assertTrue(page.button.isEnabled)
    }

    @Test
    fun pageWithAStoredStateAsksForItWhenItFirstShows() {
        api = standInWithDevice(armed = true)
        // HW1 is stored with isArmed true before MainActivity is built.
        ELRoomDatabase.getDatabase(app).deviceDAO()!!.run { addDevice(getDeviceByHwId("HW1")!!.copy(isArmed = true)) }
        var fetchingAtFirstShow: Boolean? = null
        mainWith(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
                // Records isRefreshing only at the first resume of any SingleDeviceFragment. A
                // stored state is expected to make the page fetch at once.
                if (f is SingleDeviceFragment && fetchingAtFirstShow == null)
                    fetchingAtFirstShow = f.requireView().findViewById<SwipeRefreshLayout>(R.id.deviceRefreshLayout).isRefreshing
            }
        })
        idleUntil { fetchingAtFirstShow != null }
        assertEquals(true, fetchingAtFirstShow)
        // The server's armed true ends as a stored false, matching the first test.
        idleUntil { storedArmed() == false }
    }

    @Test
    fun loadingDialogOfAnUnansweredFireEventGoesAfter25Seconds() {
        api = standInWithDevice()
        val (_, page) = openDevicePage()
        // With the server stopped, the fire event is never answered, so only the 25 s timeout can
        // close the loading dialog.
        api.stop()
        page.button.performLongClick()
        assertTrue(page.loadingDialog.isShowing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
        assertFalse(page.loadingDialog.isShowing)
    }

    /** Leaves the container for Home and comes back to it, its view made again from the back stack. */
    private fun backToContainer(controller: ActivityController<MainActivity>, meanwhile: () -> Unit = {}) {
        val nav = Navigation.findNavController(controller.get(), R.id.nav_host_fragment)
        nav.navigate(R.id.nav_home)
        shadowOf(Looper.getMainLooper()).idle()
        // Runs while the container is off screen, for example to add a device.
        meanwhile()
        // Going back returns to the container, whose view is rebuilt. idleUntilLoaded waits for
        // that.
        nav.popBackStack()
        idleUntilLoaded()
    }

    @Test
    fun containerShownAgainKeepsItsPagesHardwareIds() {
        api = standInWithDevice()
        val controller = openDevicePage().first
        backToContainer(controller)
        backToContainer(controller) // a second return restored the pager's pages from a saved state that named removed fragments
        // After two returns, HW1 must be the only listed id, and exactly one page may be resumed.
        assertEquals(listOf("HW1"), ViewPagerHelper.devicesHwIdList)
        assertEquals(1, controller.get().supportFragmentManager.fragments.filterIsInstance<SingleDeviceFragment>().count { it.isResumed })
    }

    @Test
    fun containerShownAgainAfterADeviceWasAddedHasOnePagePerDevice() {
        api = standInWithDevice()
        // HW2 is added while the container is away, so the returning container has two pages in
        // stored order.
        backToContainer(openDevicePage().first) { addGate() }
        assertEquals(2, DeviceContainer.viewPagerAdapter.itemCount)
        assertEquals(listOf("HW1", "HW2"), ViewPagerHelper.devicesHwIdList)
    }

    @Test
    fun removingTheFirstPageShowsTheNextDevicesPage() {
        api = standInWithDevice()
        addGate()
        val (controller, _) = openDevicePage()
        // Once page 0 is removed, the Gate page must be the one resumed within one second of
        // looper time.
        DeviceContainer.viewPagerAdapter.removeItem(0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val shown = controller.get().supportFragmentManager.fragments.filterIsInstance<SingleDeviceFragment>().single { it.isResumed }
        assertEquals("Gate", shown.requireView().findViewById<TextView>(R.id.mainViewDeviceName).text.toString())
    }

    @Test
    fun answersArrivingAfterThePageHasGoneAreLeftUnshown() {
        api = standInWithDevice()
        val (controller, page) = openDevicePage()
        // A request whose body never comes (given 300 ms to reach the stand-in first) holds it, so the fire event is answered once the page has gone.
        val hold = Socket("127.0.0.1", URL(api.url).port)
        // Content-Length 1 is declared but no body byte follows, so the server waits on this
        // request.
        hold.getOutputStream().write("POST ${ELApiStandIn.BASE}/command HTTP/1.1\r\nContent-Length: 1\r\n\r\n".toByteArray())
        // The 300 ms give the server time to take the held connection before the fire event is
        // sent.
        Thread.sleep(300)
        page.button.performLongClick()
        // The unsubscribes of pause and destroy go to a server that leaves out the version: errors.
        val other = ELApiStandIn().apply { version = null }.start()
        // elapi.url is switched after the long click, so later requests such as the unsubscribes
        // go to the other server.
        System.setProperty("elapi.url", other.url)
        try {
            // The page goes through pause, stop and destroy before the held request is released.
            controller.pause().stop().destroy()
            hold.close()
            idleUntilAnswered()
            // The event still reached the server even though its answer arrived after the page had
            // gone.
            assertEquals(true, api.armed["HW1"])
        } finally {
            other.stop()
        }
    }
}
