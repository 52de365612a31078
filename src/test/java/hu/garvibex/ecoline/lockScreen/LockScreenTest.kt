/*
 * Drives the splash and lock screens under Robolectric, with settings written straight into the
 * default SharedPreferences before each activity is built. The top-level helpers read those
 * preferences, report which activity a screen started, and reach a biometric callback and a
 * success result through reflection, since no sensor exists under test. The tests cover the splash
 * cleanup against an ELApiStandIn server, password entry with its warnings and reminder, and a
 * successful biometric prompt.
 */
package hu.garvibex.ecoline.lockScreen

import android.app.Activity
import android.content.SharedPreferences
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricViewModel
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import elapistandin.ELApiStandIn
import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.activities.MainActivity
import hu.garvibex.ecoline.databases.ELRoomDatabase
import hu.garvibex.ecoline.freshApp
import hu.garvibex.ecoline.idleUntil
import hu.garvibex.ecoline.managers.AndroidAppIDManager
import hu.garvibex.ecoline.models.DeviceModel
import hu.garvibex.ecoline.ui.lockScreen.LockScreenActivity
import hu.garvibex.ecoline.ui.splashActivity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

fun prefs(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext())

/**
 * Returns the class name of the next activity the screen started, or null; the shadow hands each
 * started intent out once, so a second call sees the following one.
 */
fun started(activity: Activity): String? = shadowOf(activity).nextStartedActivity?.component?.className

/** The callback the screen gave its BiometricPrompt (the prompt itself needs a sensor). */
fun biometricCallback(activity: FragmentActivity): BiometricPrompt.AuthenticationCallback =
    BiometricViewModel::class.java.getDeclaredMethod("getClientCallback").apply { isAccessible = true }
        .invoke(ViewModelProvider(activity).get(BiometricViewModel::class.java)) as BiometricPrompt.AuthenticationCallback

/**
 * Builds a success result through its non-public constructor, with no crypto object and the
 * biometric result type.
 */
fun biometricSuccess(): BiometricPrompt.AuthenticationResult = BiometricPrompt.AuthenticationResult::class.java
    .getDeclaredConstructor(BiometricPrompt.CryptoObject::class.java, Int::class.java)
    .apply { isAccessible = true }.newInstance(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)

@RunWith(AndroidJUnit4::class)
class LockScreenTest {

    @Before
    fun setUp() = freshApp()

    @Test
    fun splashRemovesUnfinishedDeviceAndOpensLockScreenWhenBiometricUnlockIsOn() {
        val api = ELApiStandIn().start()
        System.setProperty("elapi.url", api.url)
        val appId = AndroidAppIDManager.getAppID(ApplicationProvider.getApplicationContext())
        // Registrations are keyed by hardware id, then app id; this one lets the test watch the
        // splash remove HW0's entry on the server.
        api.registrations["HW0"] = ConcurrentHashMap(mapOf(appId to ELApiStandIn.Registration("HW0", appId, "", "u", "")))
        val dao = ELRoomDatabase.getDatabase(ApplicationProvider.getApplicationContext()).deviceDAO()!!
        // HW0 is stored without a name and HW1 is named Home; the splash is expected to delete
        // only HW0.
        dao.addDevice(DeviceModel(hardwareId = "HW0"))
        dao.addDevice(DeviceModel(hardwareId = "HW1", deviceName = "Home"))
        prefs().edit().putBoolean("BIOMETRIC_SENSOR", true).commit()

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The database holding only HW1 and the server's HW0 map being empty show that both
        // deletions happened.
        idleUntil { dao.getAllDeviceSimple().map { it.hardwareId } == listOf("HW1") && api.registrations["HW0"]!!.isEmpty() }
        // Advances the main looper's clock by 1.5 seconds so any delayed navigation the splash
        // posted runs before the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(LockScreenActivity::class.java.name, started(splash))
        api.stop()
    }

    @Test
    fun lockScreenOpensMainScreenForTheRightPassword() {
        prefs().edit().putBoolean("HAS_PASSWORD", true).putString("PASSWORD", "abc").commit()
        val lock = Robolectric.buildActivity(LockScreenActivity::class.java).setup().get()
        lock.findViewById<TextView>(R.id.lockScreenPassword).text = "abc"
        lock.findViewById<View>(R.id.lockScreenButton).performClick()
        assertEquals(MainActivity::class.java.name, started(lock))
    }

    @Test
    fun lockScreenWarnsOnEmptyAndWrongPasswordsAndShowsTheReminderAfterThreeWrongOnes() {
        prefs().edit().putBoolean("HAS_PASSWORD", true).putString("PASSWORD", "abc")
            .putString("PASSWORD_REMINDER", "my cat").commit()
        val lock = Robolectric.buildActivity(LockScreenActivity::class.java).setup().get()
        val field = lock.findViewById<TextView>(R.id.lockScreenPassword)
        val button = lock.findViewById<View>(R.id.lockScreenButton)
        // An empty entry gives its own warning and does not count as a wrong try, since the
        // reminder still needs three wrong entries after it.
        button.performClick()
        assertEquals(lock.getString(R.string.warning_empty_password), ShadowToast.getTextOfLatestToast())
        repeat(3) {
            field.text = "abd"
            button.performClick()
            assertEquals(lock.getString(R.string.wrong_password_warning), ShadowToast.getTextOfLatestToast())
            assertEquals("", field.text.toString())
        }
        // The fourth wrong entry shows the stored reminder instead of the warning, and no activity
        // has been started at any point.
        field.text = "abd"
        button.performClick()
        assertEquals("my cat", ShadowToast.getTextOfLatestToast())
        assertNull(started(lock))
    }

    @Test
    fun lockScreenOpensMainScreenWhenTheBiometricPromptSucceeds() {
        prefs().edit().putBoolean("BIOMETRIC_SENSOR", true).commit()
        val lock = Robolectric.buildActivity(LockScreenActivity::class.java).setup().get()
        // Calls the captured callback directly, as the prompt would on success, with no prompt UI
        // involved.
        biometricCallback(lock).onAuthenticationSucceeded(biometricSuccess())
        assertEquals(MainActivity::class.java.name, started(lock))
    }
}
