/*
 * Checks device settings end to end: renaming, replacing, removing and rotating the wallpaper, the
 * QR dialog and its share, and deleting a device. Deletion must clear it at the api, its local
 * row, its notifications and its picture file, and send the device page back to add-device. The
 * top-level helpers open the activity for HW1, read the stored HW1 row and its picture files, and
 * pick a wallpaper through a started activity's result. Each test creates api, and tearDown stops
 * it and resets the app.
 */
package hu.garvibex.ecoline.deviceSettings

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import androidx.navigation.Navigation
import androidx.test.ext.junit.runners.AndroidJUnit4
import elapistandin.ELApiStandIn
import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.databases.ELRoomDatabase
import hu.garvibex.ecoline.idleUntil
import hu.garvibex.ecoline.models.NotificationModel
import hu.garvibex.ecoline.services.QRDataFromImageService
import hu.garvibex.ecoline.ShadowFileImageDecoder
import hu.garvibex.ecoline.singleDevice.app
import hu.garvibex.ecoline.singleDevice.idleUntilAnswered
import hu.garvibex.ecoline.singleDevice.latestToast
import hu.garvibex.ecoline.freshApp
import hu.garvibex.ecoline.gallery
import hu.garvibex.ecoline.grantWallpaperPermissions
import hu.garvibex.ecoline.singleDevice.openDevicePage
import hu.garvibex.ecoline.singleDevice.standInWithDevice
import hu.garvibex.ecoline.singleDevice.wallpaperFile
import hu.garvibex.ecoline.singleDevice.writeWallpaper
import hu.garvibex.ecoline.ui.deviceSettingsActivity.DeviceSettingsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** DeviceSettingsActivity opened with the device's hwId, as the device page's settings icon opens it. */
fun openSettings(intent: Intent = Intent(app, DeviceSettingsActivity::class.java).putExtra("hwId", "HW1")): DeviceSettingsActivity =
    Robolectric.buildActivity(DeviceSettingsActivity::class.java, intent).setup().get()

/** What the system does to a stopped activity's window besides onStop: it is laid out no more. */
private fun stopped(activity: Activity, stopped: Boolean) = ReflectionHelpers.callInstanceMethod<Unit>(activity.window.decorView.parent, "setWindowStopped",
    ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, stopped))

/**
 * Reads the hwId column with a raw query and collects rows until moveToNext returns false. `use`
 * closes the cursor.
 */
private fun storedNotificationHwIds() = ELRoomDatabase.getDatabase(app).query("SELECT hwId FROM notifications", null)
    .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

/**
 * The !! makes the call throw once HW1 is gone, so it is only used while the device is expected to
 * exist.
 */
fun storedDevice() = ELRoomDatabase.getDatabase(app).deviceDAO()!!.getDeviceByHwId("HW1")!!

private fun pictures() = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!

/**
 * Counts every file whose name contains HW1, so a stale copy and a new one would both show up.
 */
private fun hw1Files() = pictures().listFiles()!!.filter { it.name.contains("HW1") }

private fun DeviceSettingsActivity.tap(id: Int) = findViewById<View>(id).performClick()

/** With the camera and storage granted, picks a [width] wide camera image as the wallpaper. */
private fun DeviceSettingsActivity.pick(width: Int) {
    // The picked bitmap comes back in the "data" extra, `width` pixels wide by 6 high. Tests later
    // read that width back from the saved file.
    gallery()
    grantWallpaperPermissions()
    tap(R.id.imageEdit)
    shadowOf(this).receiveResult(shadowOf(this).nextStartedActivity, Activity.RESULT_OK,
        Intent().putExtra("data", Bitmap.createBitmap(width, 6, Bitmap.Config.ARGB_8888)))
}

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowFileImageDecoder::class])
class DeviceSettingsActivityTest {
    private lateinit var api: ELApiStandIn

    @After
    fun tearDown() = api.stop().also { freshApp() }

    @Test
    fun saveStoresNamePickedWallpaperAndRotation() {
        api = standInWithDevice(angle = 90)
        // An existing 7-wide wallpaper is written first, so the saved 11-wide one must replace it.
        File(pictures(), "HW1.jpg").outputStream().use { Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        gallery()
        val activity = openSettings()
        val name = activity.findViewById<EditText>(R.id.deviceName)
        assertEquals("Garage", name.text.toString())
        name.setText("Gate")
        // The rotation goes from the stored 90 to 180.
        activity.findViewById<ImageView>(R.id.imageSmallRotate).performClick()
        activity.findViewById<ImageView>(R.id.imageEdit).performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // Permissions are requested first. Only after the grant does the chooser start.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
            Intent().putExtra("data", Bitmap.createBitmap(11, 6, Bitmap.Config.ARGB_8888)))

        activity.findViewById<Button>(R.id.settingsSaveButton).performClick()
        idleUntil { storedDevice().deviceName == "Gate" }
        assertEquals(180, storedDevice().deviceImageRotationAngel)
        // A single HW1 file remains, and it holds the 11-wide picked image.
        assertEquals(11, BitmapFactory.decodeFile(hw1Files().single().path).width)
        // The result tells the caller a new image was saved, and the activity finishes.
        assertTrue(shadowOf(activity).resultIntent.getBooleanExtra("hasNewImage", false))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun nameChecksAndWallpaperRemoval() {
        api = standInWithDevice(angle = 270)
        writeWallpaper(7)
        val activity = openSettings()
        val name = activity.findViewById<EditText>(R.id.deviceName)
        val save = activity.findViewById<Button>(R.id.settingsSaveButton)
        // A blank name counts as empty and keeps the activity open.
        name.setText("  ")
        save.performClick()
        assertEquals(app.getString(R.string.warning_empty_device_name), latestToast())
        assertFalse(activity.isFinishing)

        name.setText("x".repeat(50))
        assertEquals(45, name.text.length)
        assertEquals(app.getString(R.string.input_too_long, 45), latestToast())

        // Picking an 8-wide image and then removing it drops both the pick and the stored file.
        activity.pick(8)
        activity.findViewById<ImageView>(R.id.deleteDeviceImage).performClick()
        save.performClick()
        idleUntil { storedDevice().deviceName == "x".repeat(45) }
        // Removal resets the angle from 270 to 0.
        assertEquals(0, storedDevice().deviceImageRotationAngel)
        assertTrue(hw1Files().isEmpty())
        // The default passed here is true, so the result must explicitly say there is no new
        // image.
        assertFalse(shadowOf(activity).resultIntent.getBooleanExtra("hasNewImage", true))
    }

    @Test
    fun removeThenPickAndTurnSavesThePickedImageTurnedFromZero() {
        api = standInWithDevice(angle = 270)
        writeWallpaper(7)
        val activity = openSettings()
        // Removing first resets the angle, so one later turn gives 90 rather than 270 + 90.
        activity.tap(R.id.deleteDeviceImage)
        activity.pick(11)
        activity.tap(R.id.imageSmallRotate)
        activity.findViewById<EditText>(R.id.deviceName).setText("Gate")
        activity.tap(R.id.settingsSaveButton)
        idleUntil { storedDevice().deviceName == "Gate" }
        assertEquals(90, storedDevice().deviceImageRotationAngel)
        assertEquals(11, BitmapFactory.decodeFile(hw1Files().single().path).width)
    }

    @Test
    fun editImageAsksAgainAfterTheCameraWasDeniedOnce() {
        api = standInWithDevice()
        val activity = openSettings()
        // Marking the camera as denied once makes the edit tap ask for it again.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        activity.tap(R.id.imageEdit)
        assertTrue(Manifest.permission.CAMERA in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun qrIconShowsTheHardwareIdsCodeInADialogThatShares() {
        api = standInWithDevice()
        val activity = openSettings()
        activity.supportActionBar!!.customView.findViewById<ImageView>(R.id.settingsIcon).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val code = (dialog.findViewById<ImageView>(R.id.qrCodeDialogImage).drawable as BitmapDrawable).bitmap
        // The dialog's QR image decodes back to the hardware id.
        assertEquals("HW1", QRDataFromImageService.readDataFromImage(code))

        dialog.findViewById<android.view.View>(R.id.fabqrCodeDialogShareButton).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        // The share uses a content Uri with a read grant, so the receiving app can open it.
        assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val bytes = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        // The shared image is 350 pixels wide.
        assertEquals(350, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width)
        assertEquals(listOf(0xFF, 0xD8), bytes.take(2).map { it.toInt() and 0xFF })
        // A temporary file in the pictures folder backs the share, and it is deleted once the
        // dialog is dismissed and the looper idles.
        val file = File(pictures(), "temporary_file.jpg")
        assertTrue(file.exists())
        dialog.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(file.exists())
    }

    @Test
    fun deleteWithTheCheckboxRemovesDeviceAtApiAndLocallyAndThePageLeaves() {
        api = standInWithDevice()
        writeWallpaper(7)
        // HW1 has two notifications and HW2 one. Deletion must leave only HW2's.
        listOf("HW1", "HW1", "HW2").forEach { ELRoomDatabase.getDatabase(app).notificationDAO()!!.addNotification(NotificationModel(hardwareId = it, type = "cidt", timestamp = "1")) }
        val (controller, _) = openDevicePage()
        val main = controller.get()
        main.supportActionBar!!.customView.findViewById<ImageView>(R.id.settingsIcon).performClick()
        // The page is stopped and its window marked stopped, as when settings covers it. Settings
        // is opened with the exact intent the page started.
        val started = shadowOf(main).nextStartedActivity
        controller.pause().stop()
        stopped(main, true)
        val activity = openSettings(started)
        val settingsNav = Navigation.findNavController(activity, R.id.nav_host_device_settings_fragment)
        // Two password changes go out and back before deleting, so deletion runs after repeated
        // navigation within settings.
        for (password in listOf("new1", "new2")) {
            activity.tap(R.id.settingsChangePasswordTV)
            idleUntil { settingsNav.currentDestination?.id == R.id.nav_change_password }
            activity.findViewById<EditText>(R.id.newPassword).setText(password)
            activity.findViewById<EditText>(R.id.newPasswordAgain).setText(password)
            activity.tap(R.id.newPasswordSaveButton)
            idleUntil { storedDevice().rawPassword == password && settingsNav.currentDestination?.id == R.id.nav_device_settings }
        }
        // Ticking the checkbox turns the save button into a delete button.
        activity.findViewById<CheckBox>(R.id.deleteDeviceCB).performClick()
        val save = activity.findViewById<Button>(R.id.settingsSaveButton)
        assertEquals(app.getString(R.string.delete), save.text.toString())
        save.performClick()
        idleUntilAnswered()
        assertTrue(api.registrations["HW1"]!!.isEmpty())
        idleUntil { ELRoomDatabase.getDatabase(app).deviceDAO()!!.getAllDeviceSimple().isEmpty() }
        idleUntil { storedNotificationHwIds() == listOf("HW2") }
        assertFalse(wallpaperFile().exists())
        val result = shadowOf(activity).resultIntent
        // The result extra "hasDeleted" is "deleted".
        assertEquals("deleted", result.getStringExtra("hasDeleted"))

        // The page is brought back in order: restart, window unstopped, result delivered, then
        // resume. With its device gone, it must move to add-device.
        controller.restart()
        stopped(main, false)
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, result)
        controller.resume()
        val nav = Navigation.findNavController(main, R.id.nav_host_fragment)
        idleUntil { nav.currentDestination?.id == R.id.nav_add_device }
    }
}
