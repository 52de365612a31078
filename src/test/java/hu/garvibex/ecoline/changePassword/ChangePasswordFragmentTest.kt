/*
 * Checks the change-password screen inside device settings. Matching passwords reach the api
 * encoded, are stored locally in plain form, and return the screen to settings. Empty,
 * mismatching, unregistered and offline saves only show a toast and keep the earlier password.
 * nav() reaches the settings activity's own NavController through its NavHostFragment.
 */
package hu.garvibex.ecoline.changePassword

import android.widget.Button
import android.widget.EditText
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvibex.elapilibrary.extensions.encodeToAES128
import elapistandin.ELApiStandIn
import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.deviceSettings.openSettings
import hu.garvibex.ecoline.deviceSettings.storedDevice
import hu.garvibex.ecoline.idleUntil
import hu.garvibex.ecoline.singleDevice.app
import hu.garvibex.ecoline.singleDevice.idleUntilAnswered
import hu.garvibex.ecoline.singleDevice.latestToast
import hu.garvibex.ecoline.freshApp
import hu.garvibex.ecoline.singleDevice.noNetwork
import hu.garvibex.ecoline.singleDevice.standInWithDevice
import hu.garvibex.ecoline.ui.deviceSettingsActivity.DeviceSettingsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** The device settings' own navigation controller. */
fun DeviceSettingsActivity.nav(): NavController =
    (supportFragmentManager.findFragmentById(R.id.nav_host_device_settings_fragment) as NavHostFragment).navController

@RunWith(AndroidJUnit4::class)
class ChangePasswordFragmentTest {
    private lateinit var api: ELApiStandIn

    /**
     * Every test must assign api, because tearDown stops it before resetting the app.
     */
    @After
    fun tearDown() = api.stop().also { freshApp() }

    /**
     * Opens settings for HW1 and waits for navigation to reach the change-password destination.
     */
    private fun openChangePassword(): DeviceSettingsActivity = openSettings().apply {
        findViewById<android.view.View>(R.id.settingsChangePasswordTV).performClick()
        idleUntil { nav().currentDestination?.id == R.id.nav_change_password }
    }

    private fun DeviceSettingsActivity.save(password: String, again: String) {
        findViewById<EditText>(R.id.newPassword).setText(password)
        findViewById<EditText>(R.id.newPasswordAgain).setText(again)
        findViewById<Button>(R.id.newPasswordSaveButton).performClick()
        // Waits for the api's answer, so the toast checked next belongs to this save.
        idleUntilAnswered()
    }

    @Test
    fun newPasswordIsSentToTheDeviceAndStored() {
        api = standInWithDevice()
        val activity = openChangePassword()
        activity.save("secret1", "secret1")
        // The api holds the AES128-encoded password, while the local row keeps rawPassword in
        // plain text.
        assertEquals("secret1".encodeToAES128(), api.pins["HW1"])
        assertEquals(app.getString(R.string.password_change_success), latestToast())
        idleUntil { storedDevice().rawPassword == "secret1" }
        idleUntil { activity.nav().currentDestination?.id == R.id.nav_device_settings }
    }

    @Test
    fun checksAndFailuresLeaveTheStoredPassword() {
        // The device is not registered, so a valid pair gets the unable-to-locate reply and sets
        // no pin.
        api = standInWithDevice(registered = false)
        val activity = openChangePassword()
        activity.save("", "")
        assertEquals(app.getString(R.string.warning_empty_password), latestToast())
        activity.save("secret1", "secret2")
        assertEquals(app.getString(R.string.app_settings_protection_password_not_match_warning), latestToast())
        activity.save("secret1", "secret1")
        assertEquals(null, api.pins["HW1"])
        assertEquals(app.getString(R.string.unableToLocateDevice), latestToast())
        noNetwork()
        activity.save("secret1", "secret1")
        assertEquals(app.getString(R.string.no_network_available), latestToast())
        // After all four failures, the stored password is still "old" and the screen has not left
        // change-password.
        assertEquals("old", storedDevice().rawPassword)
        assertEquals(R.id.nav_change_password, activity.nav().currentDestination?.id)
    }
}
