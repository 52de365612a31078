/*
 * Checks the rules behind adding a device: what the QR scanner accepts, what the two registration
 * steps check and store, which device the container opens on, and how the splash screen removes a
 * stored device with no name. Screens are driven with Robolectric through the main activity's
 * navigation graph. Outcomes are read from toasts, the current destination, the shared `dao` and
 * the requests recorded in `api`. Replies arrive asynchronously, so tests wait with idleUntil or
 * settle before asserting.
 */
package hu.garvibex.ecoline.addDevice

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.navigation.Navigation
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.viewpager2.widget.ViewPager2
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import elapistandin.ELApiStandIn
import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.activities.MainActivity
import hu.garvibex.ecoline.activities.QRCodeScanner
import hu.garvibex.ecoline.idleUntil
import hu.garvibex.ecoline.managers.AndroidAppIDManager
import hu.garvibex.ecoline.models.DeviceModel
import hu.garvibex.ecoline.ui.splashActivity.SplashActivity
import me.dm7.barcodescanner.core.BarcodeScannerView
import me.dm7.barcodescanner.core.CameraWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** The rules the add-device jobs rest on. */
@RunWith(AndroidJUnit4::class)
class AddDeviceRulesTest : AddDeviceBase() {

    /**
     * Builds a new scanner for each code and clears earlier toasts first, so toast() can only show
     * what this scan produced. The Result is handed straight to handleResult, so no camera frame
     * is involved.
     */
    private fun scan(code: String): Activity = Robolectric.buildActivity(QRCodeScanner::class.java).setup().get()
        .apply { ShadowToast.reset(); handleResult(Result(code, null, null, BarcodeFormat.QR_CODE)) }

    @Test
    fun scannerReturnsAMacAddressAndRejectsOtherCodesAndStoredDevices() {
        // A bare colon-separated hardware id is returned unchanged in the QR_CODE_DATA result
        // extra.
        val mac = scan("AA:BB:CC:DD:EE:FF")
        assertEquals("AA:BB:CC:DD:EE:FF", shadowOf(mac).resultIntent.getStringExtra("QR_CODE_DATA"))
        // These are expected to be refused: a code with an empty middle field, one with only two
        // fields and one with no comma. Each code is the assertion message, so a failure names the
        // code.
        for (code in listOf("a,,c", "a,b", "hello")) {
            val rejected = scan(code)
            assertEquals(code, Activity.RESULT_CANCELED, shadowOf(rejected).resultCode)
            assertEquals(app.getString(R.string.incorrect_qr_code), toast())
        }
        // After the id is stored, both the bare form and the three-field form ending in that id
        // count as known. The scanner then finishes cancelled with the already-exists toast
        // instead of returning the code.
        dao.addDevice(DeviceModel(hardwareId = "AA:BB:CC:DD:EE:FF", deviceName = "Gate"))
        for (code in listOf("AA:BB:CC:DD:EE:FF", "a,b,AA:BB:CC:DD:EE:FF")) {
            val known = scan(code)
            assertTrue(known.isFinishing)
            assertEquals(code, Activity.RESULT_CANCELED, shadowOf(known).resultCode)
            assertEquals(app.getString(R.string.qr_code_device_exist), toast())
        }
    }

    @Test
    fun scannerReleasesTheCameraWhilePausedAndOpensItOnResume() {
        val scanner = Robolectric.buildActivity(QRCodeScanner::class.java).setup()
        val view = scanner.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        // mCameraWrapper is private to BarcodeScannerView, so it is read by reflection. It is
        // filled only after the camera opens, which is why the test waits for it to be non-null.
        val wrapper = BarcodeScannerView::class.java.getDeclaredField("mCameraWrapper").apply { isAccessible = true }
        idleUntil { wrapper.get(view) != null }
        val camera = (wrapper.get(view) as CameraWrapper).mCamera
        // Pausing must release the Camera the wrapper held. Resuming must leave a wrapper in place
        // again.
        scanner.pause()
        assertTrue(shadowOf(camera).isReleased)
        scanner.resume()
        idleUntil { wrapper.get(view) != null }
    }

    /**
     * Starts on add-device, then navigates to step one with the same QR_CODE_DATA key the scanner
     * returns. settle lets the transaction finish before any view is looked up.
     */
    private fun stepOne(): MainActivity {
        val (main, nav) = start(R.id.nav_add_device)
        nav.navigate(R.id.nav_register_device_step_one, bundleOf("QR_CODE_DATA" to "AA:BB:CC:DD:EE:FF"))
        settle()
        return main
    }

    @Test
    fun stepOneChecksNetworkThenUserNameThenPasswordAndCapsTheUserName() {
        val main = stepOne()
        val manager = main.getSystemService(ConnectivityManager::class.java)
        val network = shadowOf(manager)
        // The connected info is kept so that it can be restored once the no-network case is shown.
        val connected = manager.activeNetworkInfo
        // With a DISCONNECTED Wi-Fi network active, save fails on the network check before either
        // field is read.
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        main.tap(R.id.saveDeviceButton)
        assertEquals(app.getString(R.string.no_network_available), toast())
        // With the network back, an empty user name is reported first. Once a name is typed, the
        // password warning appears, which fixes the order: network, then name, then password.
        network.setActiveNetworkInfo(connected)
        main.tap(R.id.saveDeviceButton)
        assertEquals(app.getString(R.string.warning_empty_username), toast())
        main.type(R.id.userName, "admin")
        main.tap(R.id.saveDeviceButton)
        assertEquals(app.getString(R.string.warning_empty_password), toast())
        // Typing 25 characters leaves 20, and the too-long toast carries 20 as its argument.
        main.type(R.id.userName, "x".repeat(25))
        assertEquals("x".repeat(20), main.findViewById<EditText>(R.id.userName).text.toString())
        assertEquals(app.getString(R.string.input_too_long, 20), toast())
        settle()
        // No registration reached the api, so none of the failed checks sent a request.
        assertTrue(api.registrations.isEmpty())
    }

    @Test
    fun stepOneShowsAnApiErrorAsItsTextAndStoresNothing() {
        // Giving the device a pin other than the typed "1234" makes the api reject the password.
        api.pins["AA:BB:CC:DD:EE:FF"] = "OTHER"
        val main = stepOne()
        main.type(R.id.userName, "admin")
        main.type(R.id.password, "1234")
        main.tap(R.id.saveDeviceButton)
        idleUntil { toast() != null }
        // The expected toast is the string resource named like the api's error text. If no such
        // resource exists, getIdentifier returns 0 and the raw text itself is expected.
        val text = app.resources.getIdentifier("deviceWrongPassword", "string", app.packageName)
        assertEquals(if (text == 0) "deviceWrongPassword" else app.getString(text), toast())
        assertNull(dao.getDeviceByHwId("AA:BB:CC:DD:EE:FF"))
        assertTrue(main.findViewById<View>(R.id.userName).isShown)
    }

    @Test
    fun stepOneLeftBeforeTheReplyStoresARegisteredDeviceAndOpensNothing() {
        // The loop covers a rejected reply ("OTHER") and an accepted one (no pin set for the id).
        for (pin in listOf("OTHER", null)) {
            if (pin != null) api.pins["AA:BB:CC:DD:EE:FF"] = pin else api.pins.clear()
            val main = stepOne()
            val nav = Navigation.findNavController(main, R.id.nav_host_fragment)
            main.type(R.id.userName, "admin")
            main.type(R.id.password, "1234")
            // Clearing toasts here means the final assertNull shows that leaving the screen
            // suppressed any reply toast.
            ShadowToast.reset()
            main.tap(R.id.saveDeviceButton)
            // Back is pressed right after save, before the reply can arrive.
            main.onBackPressed()
            main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.executePendingTransactions()
            // The progress dialog closing marks that the reply has been handled.
            idleUntil { ShadowDialog.getLatestDialog()?.isShowing != true }
            settle()
            // Even a successful late reply must not move on to step two. Only the accepted case
            // stores the device.
            assertEquals(R.id.nav_add_device, nav.currentDestination?.id)
            assertEquals(pin == null, dao.getDeviceByHwId("AA:BB:CC:DD:EE:FF") != null)
            assertNull(toast())
        }
    }

    @Test
    fun stepTwoChecksTheNameTurnsInStepsAndRemovesAPickedWallpaper() {
        val (main, nav) = startStepTwo()
        main.tap(R.id.saveDeviceButton)
        assertEquals(app.getString(R.string.warning_empty_device_name), toast())
        // The device name is capped at 45 characters, and the toast carries 45.
        main.type(R.id.deviceName, "x".repeat(50))
        assertEquals(45, main.findViewById<EditText>(R.id.deviceName).text.length)
        assertEquals(app.getString(R.string.input_too_long, 45), toast())
        val image = main.findViewById<ImageView>(R.id.imageBig)
        val delete = main.findViewById<View>(R.id.deleteDeviceImage)
        // Each rotate tap adds 90 degrees. A fourth tap reaches 360 rather than wrapping to 0.
        for (angle in listOf(90f, 180f, 270f, 360f)) {
            main.tap(R.id.imageSmallRotate)
            assertEquals(angle, image.rotation)
        }
        // A 4×3 PNG is picked, and the shown bitmap's width of 4 proves the picked image is
        // displayed.
        val png = File(app.cacheDir, "pick.png")
        png.outputStream().use { Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        main.pickWallpaper(Intent().setData(Uri.fromFile(png)))
        assertEquals(4, (image.drawable as BitmapDrawable).bitmap.width)
        assertEquals(View.VISIBLE, delete.visibility)
        // Rotating again and then deleting brings back def_image and hides the delete icon. The
        // next tap gives 90, so removal resets the angle to 0.
        main.tap(R.id.imageSmallRotate)
        delete.performClick()
        assertEquals(R.drawable.def_image, shadowOf(image.drawable).createdFromResId)
        assertEquals(View.GONE, delete.visibility)
        main.tap(R.id.imageSmallRotate)
        assertEquals(90f, image.rotation)
        main.tap(R.id.saveDeviceButton)
        // Waits until the container is open and device hw1 has been saved with a name.
        idleUntil { nav.currentDestination?.id == R.id.nav_device_container && dao.getDeviceByHwId("hw1")!!.deviceName.isNotEmpty() }
        assertEquals(90, dao.getDeviceByHwId("hw1")?.deviceImageRotationAngel)
        // No hw1.jpg is written because the picked wallpaper was removed before saving.
        assertFalse(File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "hw1.jpg").exists())
    }

    @Test
    fun stepTwoOpensThePickerWhenPermittedElseAsksAndOpensItOnTheGrant() {
        val (main, nav) = startStepTwo()
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true) // denied once before
        // With a rationale due, the edit tap asks for permissions instead of opening the chooser.
        main.tap(R.id.imageSmallEdit)
        assertNotEquals(Intent.ACTION_CHOOSER, shadowOf(main).nextStartedActivityForResult?.intent?.action)
        val asked = shadowOf(main).lastRequestedPermission
        assertTrue(Manifest.permission.CAMERA in asked.requestedPermissions)
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // An all-zero grant array means every permission is PERMISSION_GRANTED, which must open
        // the chooser.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).nextStartedActivityForResult.intent.action)
        // With the permission now held, a later tap opens the chooser directly.
        main.tap(R.id.imageSmallEdit)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun containerOpensOnTheDeviceNamedInLatestAdded() {
        for (i in 1..3) dao.addDevice(DeviceModel(hardwareId = "hw$i", deviceName = "Gate $i"))
        val (main, nav) = start(R.id.nav_device_container)
        // As step two does it: Add device from the menu (which pops the container), then the container on the saved device.
        shadowOf(main).clickMenuItem(R.id.nav_add_device)
        settle()
        // latestAdded "hw2" must select page 1: the second of the three devices, in insertion
        // order.
        nav.navigate(R.id.nav_device_container, bundleOf("latestAdded" to "hw2"))
        settle()
        val pager = main.findViewById<ViewPager2>(R.id.deviceViewPager)
        // The pager may change its current item only after its data loads, hence the wait.
        idleUntil { pager.currentItem == 1 }
        assertEquals("Gate 2", pageName(pager))
    }

    @Test
    fun splashRemovesAStoredDeviceWithAnEmptyNameLocallyAndThroughTheApi() {
        val appId = AndroidAppIDManager.getAppID(app)
        // hw1 is registered at the api under this app's id but is stored locally with no name.
        api.registrations["hw1"] = ConcurrentHashMap(mapOf(appId to ELApiStandIn.Registration("hw1", appId, "", "admin", "")))
        dao.addDevice(DeviceModel(hardwareId = "hw1"))
        dao.addDevice(DeviceModel(hardwareId = "hw2", deviceName = "Gate"))
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Splash must remove both the api registration and the local row for hw1, and keep hw2
        // because it has a name.
        idleUntil { api.registrations["hw1"]!!.isEmpty() && dao.getAllDeviceSimple().size == 1 }
        assertEquals("hw2", dao.getAllDeviceSimple().single().hardwareId)
    }
}
