/*
 * Walks through adding a device: the add-device screen and its menu, the QR scanner and the code
 * it returns, step one registering with the server and storing the device, step two saving name,
 * rotation and wallpaper, and the container's pages and dots. ShadowFileImageDecoder is installed
 * for images loaded from file URIs. Each test starts from AddDeviceBase's fresh state and server.
 */
package hu.garvibex.ecoline.addDevice

import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import android.view.View
import androidx.core.os.bundleOf
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.viewpager2.widget.ViewPager2
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.tbuonomo.viewpagerdotsindicator.BaseDotsIndicator
import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.ShadowFileImageDecoder
import hu.garvibex.ecoline.activities.QRCodeScanner
import hu.garvibex.ecoline.idleUntil
import hu.garvibex.ecoline.models.DeviceModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** Jobs 3 to 8: adding a device from the main screen to its page. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowFileImageDecoder::class])
class AddDeviceJobsTest : AddDeviceBase() {

    @Test
    fun mainScreenOpensAddDeviceWithNoDeviceAndItsMenuReachesTheOtherScreens() {
        val (main, nav) = start(R.id.nav_add_device)
        val bar = main.supportActionBar!!.customView
        // With no device stored, the bar's settings icon is hidden; it shows once the container
        // opens on a stored device.
        assertEquals(View.GONE, bar.findViewById<View>(R.id.settingsIcon).visibility)
        for (item in listOf(R.id.nav_settings, R.id.nav_about, R.id.nav_add_device)) {
            shadowOf(main).clickMenuItem(item)
            settle()
            assertEquals(item, nav.currentDestination?.id)
        }
        dao.addDevice(DeviceModel(hardwareId = "hw1", deviceName = "Gate"))
        // A second MainActivity is built, and with a device now stored it opens on the container.
        val (other, _) = start(R.id.nav_device_container)
        assertEquals(View.VISIBLE, other.supportActionBar!!.customView.findViewById<View>(R.id.settingsIcon).visibility)
    }

    @Test
    fun tapOnTheQrAreaOpensTheScannerWhoseCodeGoesToStepOne() {
        val (main, nav) = start(R.id.nav_add_device)
        main.tap(R.id.addNewQRBg)
        val scan = shadowOf(main).nextStartedActivityForResult
        assertEquals(QRCodeScanner::class.java.name, scan.intent.component!!.className)
        // A result code of 1000 with QR_CODE_DATA sends the scanned text on to step one as its
        // argument.
        shadowOf(main).receiveResult(scan.intent, 1000, Intent().putExtra("QR_CODE_DATA", "a,b,hw1"))
        idleUntil { nav.currentDestination?.id == R.id.nav_register_device_step_one }
        assertEquals("a,b,hw1", nav.currentBackStackEntry!!.arguments!!.getString("QR_CODE_DATA"))
    }

    @Test
    fun scannerReturnsAScannedCode() {
        val scanner = Robolectric.buildActivity(QRCodeScanner::class.java).setup().get()
        // handleResult finishes the scanner with result code 1000 and the scanned text in
        // QR_CODE_DATA; the text here is three comma-separated fields ending in a MAC-form id.
        scanner.handleResult(Result("a,b,AA:BB:CC:DD:EE:FF", null, null, BarcodeFormat.QR_CODE))
        assertTrue(scanner.isFinishing)
        assertEquals(1000, shadowOf(scanner).resultCode)
        assertEquals("a,b,AA:BB:CC:DD:EE:FF", shadowOf(scanner).resultIntent.getStringExtra("QR_CODE_DATA"))
    }

    @Test
    fun stepOneRegistersTheDeviceThroughTheApiStoresItAndOpensStepTwo() {
        val (main, nav) = start(R.id.nav_add_device)
        nav.navigate(R.id.nav_register_device_step_one, bundleOf("QR_CODE_DATA" to "a,b,hw1"))
        settle()
        main.type(R.id.userName, "admin")
        main.type(R.id.password, "1234")
        // Saving registers admin with the server, stores the device with its raw password and
        // opens step two on hw1, the last field of "a,b,hw1".
        main.tap(R.id.saveDeviceButton)
        idleUntil { nav.currentDestination?.id == R.id.nav_register_device_step_two }
        assertEquals("hw1", nav.currentBackStackEntry!!.arguments!!.getString("hwId"))
        assertEquals("admin", api.registrations["hw1"]!!.values.single().userName)
        val device = dao.getDeviceByHwId("hw1")!!
        assertEquals("admin" to "1234", device.userName to device.rawPassword)
    }

    @Test
    fun stepTwoSavesNameAngleAndWallpaperAndOpensTheContainerOnTheDevice() {
        val (main, nav) = startStepTwo(DeviceModel(hardwareId = "hw1", userName = "admin", rawPassword = "1234"))
        // A 4×3 bitmap in the data extra answers the picker.
        main.pickWallpaper(Intent().putExtra("data", Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)))
        // One tap on rotate gives a stored angle of 90.
        main.tap(R.id.imageSmallRotate)
        main.type(R.id.deviceName, "Gate")
        main.tap(R.id.saveDeviceButton)
        idleUntil { nav.currentDestination?.id == R.id.nav_device_container && dao.getDeviceByHwId("hw1")?.deviceName == "Gate" }
        assertEquals(90, dao.getDeviceByHwId("hw1")?.deviceImageRotationAngel)
        // The wallpaper is written as the hardware id plus .jpg in the app's external Pictures
        // directory.
        assertTrue(File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "hw1.jpg").length() > 0)
        // settle lets the pager bind its page before the name is read.
        settle()
        assertEquals("Gate", pageName(main.findViewById(R.id.deviceViewPager)))
    }

    @Test
    fun containerShowsOnePageAndDotPerStoredDevice() {
        for (i in 1..3) dao.addDevice(DeviceModel(hardwareId = "hw$i", deviceName = "Gate $i"))
        val (main, _) = start(R.id.nav_device_container)
        settle()
        val pager = main.findViewById<ViewPager2>(R.id.deviceViewPager)
        assertEquals(3, pager.adapter!!.itemCount)
        assertEquals("Gate 1", pageName(pager))
        // The indicator keeps its dot views in a private dots field, which is read by reflection.
        val dots = BaseDotsIndicator::class.java.getDeclaredField("dots").apply { isAccessible = true }
        assertEquals(3, (dots.get(main.findViewById(R.id.dots_indicator)) as List<*>).size)
    }

    @Test
    fun anUnfinishedRegistrationScansAgainAndSavingStepOneTwiceKeepsOneRow() {
        dao.addDevice(DeviceModel(hardwareId = "hw1", userName = "admin", rawPassword = "1234"))
        val scanner = Robolectric.buildActivity(QRCodeScanner::class.java).setup().get()
        // hw1 is stored with credentials but no name, and scanning its code still returns 1000, as
        // it would for a new device.
        scanner.handleResult(Result("a,b,hw1", null, null, BarcodeFormat.QR_CODE))
        assertEquals(1000, shadowOf(scanner).resultCode)

        val (main, nav) = start(R.id.nav_add_device)
        nav.navigate(R.id.nav_register_device_step_one, bundleOf("QR_CODE_DATA" to "a,b,hw2"))
        // Step one is saved twice for hw2, going back after the first save; the second save must
        // not add a second row.
        repeat(2) {
            settle()
            main.type(R.id.userName, "admin")
            main.type(R.id.password, "1234")
            main.tap(R.id.saveDeviceButton)
            idleUntil { nav.currentDestination?.id == R.id.nav_register_device_step_two }
            // Only the first round presses back, so the second round saves from step one again.
            if (it == 0) main.onBackPressed()
        }
        assertEquals(1, dao.getAllDeviceSimple().count { it.hardwareId == "hw2" })
    }

    @Test
    fun backOnATopScreenLeavesTheApp() {
        val (main, _) = start(R.id.nav_add_device)
        // Back on a top-level destination finishes the activity instead of navigating.
        main.onBackPressed()
        assertTrue(main.isFinishing)
        dao.addDevice(DeviceModel(hardwareId = "hw1", deviceName = "Gate"))
        val (other, _) = start(R.id.nav_device_container)
        other.onBackPressed()
        assertTrue(other.isFinishing)
    }
}
