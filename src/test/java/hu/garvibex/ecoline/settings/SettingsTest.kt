/*
 * Tests the app settings reached from MainActivity: the language spinner and LanguageHelper, and
 * password protection with its reminder and biometric switch, all stored in the preferences read
 * by prefs(). Each test resets the app with freshApp and restores the default Locale afterwards,
 * because choosing a language changes it. main() builds MainActivity and waits until its start
 * controller has moved to Add device. settings() then opens Settings through the menu, while
 * passwordSettings() navigates straight to the password screen. Clicks and typed text go through
 * the views, and idle() advances the main looper by 500 ms after each click so navigation and
 * toasts have happened before the asserts.
 */
package hu.garvibex.ecoline.settings

import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.biometric.BiometricPrompt
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.activities.MainActivity
import hu.garvibex.ecoline.helpers.LanguageHelper
import hu.garvibex.ecoline.idleUntil
import hu.garvibex.ecoline.lockScreen.biometricCallback
import hu.garvibex.ecoline.lockScreen.biometricSuccess
import hu.garvibex.ecoline.freshApp
import hu.garvibex.ecoline.lockScreen.prefs
import hu.garvibex.ecoline.lockScreen.started
import hu.garvibex.ecoline.ui.lockScreen.LockScreenActivity
import hu.garvibex.ecoline.ui.notificationViewPager.NotificationViewPager
import hu.garvibex.ecoline.ui.splashActivity.SplashActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Locale

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    /**
     * Read when JUnit creates the instance for a test, before that test changes the locale, so
     * tearDown can put it back.
     */
    private val locale = Locale.getDefault()

    @Before
    fun setUp() = freshApp()

    @After
    fun tearDown() = Locale.setDefault(locale)

    /**
     * Advances the main looper's clock by 500 ms, running every task due within that time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    private fun nav(main: MainActivity): NavController = Navigation.findNavController(main, R.id.nav_host_fragment)
    /**
     * Sets the text directly, with no key events or input method involved.
     */
    private fun type(main: MainActivity, id: Int, text: String) { main.findViewById<TextView>(id).text = text }
    private fun click(main: MainActivity, id: Int) { main.findViewById<View>(id).performClick(); idle() }

    /** MainActivity once its start controller has moved on to Add device (no device stored). */
    private fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { main -> idleUntil { nav(main).currentDestination?.id == R.id.nav_add_device } }

    private fun settings(): MainActivity {
        val main = main()
        // Opens Settings the way a tap on the navigation menu item would.
        shadowOf(main).clickMenuItem(R.id.nav_settings)
        idle()
        return main
    }

    private fun passwordSettings(): MainActivity {
        val main = main()
        // Navigates directly to the password screen, bypassing the Settings entry and any password
        // check it makes.
        nav(main).navigate(R.id.nav_settings_password)
        idle()
        return main
    }

    @Test
    fun languageSpinnerSwitchesTheAppToHungarian() {
        val main = settings()
        val spinner = main.findViewById<Spinner>(R.id.settingsLanguageSpinner)
        // Before any choice, the spinner shows English and no activity has been started.
        assertEquals("English", spinner.selectedItem)
        assertNull(started(main))
        // Item 0 is Hungarian. The asserts below expect selecting it to store "hu" under LANGUAGE,
        // finish this activity and start a new one.
        spinner.setSelection(0)
        idle()
        assertEquals("hu", prefs().getString("LANGUAGE", null))
        val next = shadowOf(main).nextStartedActivity
        assertTrue(main.isFinishing)

        // Builds the new MainActivity from the intent it started. The spinner then shows Magyar
        // and the toolbar shows the Hungarian text of the settings title.
        val again = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        shadowOf(again).clickMenuItem(R.id.nav_settings)
        idle()
        assertEquals("Magyar", again.findViewById<Spinner>(R.id.settingsLanguageSpinner).selectedItem)
        assertEquals("Beállítások", again.supportActionBar!!.customView.findViewById<TextView>(R.id.myCustomToolbarText).text)
    }

    @Test
    fun chosenLanguageReachesTheAppContextWhenTheNotificationPagerResumes() {
        val main = settings()
        main.findViewById<Spinner>(R.id.settingsLanguageSpinner).setSelection(0)
        idle()
        // Only building the notification pager comes between the choice and the assert, so its
        // resume is what puts the stored language into the application context.
        Robolectric.buildActivity(NotificationViewPager::class.java).setup()
        assertEquals("Beállítások", ApplicationProvider.getApplicationContext<Context>().getString(R.string.app_settings_title))
    }

    @Test
    fun languageCodesAndNames() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("hu", LanguageHelper.getLangCode(context, "Hungarian"))
        assertEquals("en", LanguageHelper.getLangCode(context, "English"))
        // A name that is not known, such as Deutsch, gives en.
        assertEquals("en", LanguageHelper.getLangCode(context, "Deutsch"))
        assertEquals("Hungarian", LanguageHelper.getFullLanguageName(context, "hu"))
        assertEquals("English", LanguageHelper.getFullLanguageName(context, "en"))
    }

    @Test
    fun passwordSetTwiceWithReminderLocksTheAppAtTheNextStart() {
        val main = settings()
        // No password is set yet, so the arrow opens the password screen without any dialog.
        click(main, R.id.settingsPasswordArrow)
        assertEquals(R.id.nav_settings_password, nav(main).currentDestination!!.id)
        // Protection is switched on before the fields are filled in.
        click(main, R.id.passwordEnableSwitch)
        type(main, R.id.passwordSettings, "abc")
        type(main, R.id.passwordAgainSettings, "abc")
        type(main, R.id.passwordReminder, "my cat")
        click(main, R.id.savePasswordBtn)
        assertEquals(R.id.nav_settings, nav(main).currentDestination!!.id)
        // Removing LANGUAGE leaves the four keys a password save writes. BIOMETRIC_SENSOR is saved
        // as false because the biometric switch was never touched.
        assertEquals(mapOf("HAS_PASSWORD" to true, "PASSWORD" to "abc", "PASSWORD_REMINDER" to "my cat",
            "BIOMETRIC_SENSOR" to false), prefs().all - "LANGUAGE")

        // With HAS_PASSWORD now true, a fresh SplashActivity is expected to start
        // LockScreenActivity within 1.5 s of looper time.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(LockScreenActivity::class.java.name, started(splash))
    }

    @Test
    fun passwordEntryAsksForTheSetPassword() {
        // commit writes synchronously, so the values are in place before MainActivity reads them.
        prefs().edit().putBoolean("HAS_PASSWORD", true).putString("PASSWORD", "abc").commit()
        val main = settings()
        // With HAS_PASSWORD true, the title opens a password dialog instead of navigating.
        click(main, R.id.settingsPasswordTitle)
        val dialog = ShadowDialog.getLatestDialog() as Dialog
        // "abd" differs from the stored "abc". It gives the warning toast and keeps Settings, and
        // the same dialog stays open for a second try.
        dialog.findViewById<TextView>(R.id.password).text = "abd"
        dialog.findViewById<View>(R.id.passwordDialogButton).performClick()
        assertEquals(main.getString(R.string.wrong_password_warning), ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.nav_settings, nav(main).currentDestination!!.id)
        dialog.findViewById<TextView>(R.id.password).text = "abc"
        dialog.findViewById<View>(R.id.passwordDialogButton).performClick()
        idle()
        // The right password closes the dialog and opens the password screen.
        assertFalse(dialog.isShowing)
        assertEquals(R.id.nav_settings_password, nav(main).currentDestination!!.id)
    }

    @Test
    fun passwordEntryIsBehindTheBiometricPromptWhenItIsOn() {
        prefs().edit().putBoolean("HAS_PASSWORD", true).putString("PASSWORD", "abc").putBoolean("BIOMETRIC_SENSOR", true).commit()
        val main = settings()
        click(main, R.id.settingsPasswordTitle)
        // With BIOMETRIC_SENSOR on, the prompt comes first, so no dialog has appeared yet.
        assertNull(ShadowDialog.getLatestDialog())
        // Pressing the prompt's negative button falls back to the password dialog.
        biometricCallback(main).onAuthenticationError(BiometricPrompt.ERROR_NEGATIVE_BUTTON, "")
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().dismiss()
        // The dialog is dismissed first, so only the prompt's success can have opened the password
        // screen.
        biometricCallback(main).onAuthenticationSucceeded(biometricSuccess())
        idleUntil { nav(main).currentDestination!!.id == R.id.nav_settings_password }
    }

    @Test
    fun passwordSettingsWarnOnEmptyAndMismatchedPasswordsAndBiometricNeedsAPassword() {
        val main = passwordSettings()
        click(main, R.id.passwordEnableSwitch)
        val biometric = main.findViewById<SwitchCompat>(R.id.passwordBiometricSwitch)
        // Turning on biometric before any password is typed is refused with a toast, and the
        // switch stays off.
        biometric.performClick()
        assertEquals(main.getString(R.string.set_password_before_biometric), ShadowToast.getTextOfLatestToast())
        assertFalse(biometric.isChecked)
        type(main, R.id.passwordSettings, "abc")
        // Only the first field is filled, so saving gives the empty warning.
        click(main, R.id.savePasswordBtn)
        assertEquals(main.getString(R.string.app_settings_protection_password_empty_warning), ShadowToast.getTextOfLatestToast())
        // The second field now differs ("abd" against "abc"), so saving gives the mismatch
        // warning. Nothing is saved, and HAS_PASSWORD stays false.
        type(main, R.id.passwordAgainSettings, "abd")
        click(main, R.id.savePasswordBtn)
        assertEquals(main.getString(R.string.app_settings_protection_password_not_match_warning), ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.nav_settings_password, nav(main).currentDestination!!.id)
        assertFalse(prefs().getBoolean("HAS_PASSWORD", false))
    }

    @Test
    fun turningProtectionOffClearsIt() {
        prefs().edit().putBoolean("HAS_PASSWORD", true).putString("PASSWORD", "abc")
            .putString("PASSWORD_REMINDER", "my cat").putBoolean("BIOMETRIC_SENSOR", true).commit()
        val main = passwordSettings()
        val enable = main.findViewById<SwitchCompat>(R.id.passwordEnableSwitch)
        assertTrue(enable.isChecked)
        // When the screen opens, the stored password fills the repeat field.
        assertEquals("abc", main.findViewById<TextView>(R.id.passwordAgainSettings).text.toString())
        // Switching protection off and saving clears the flag and biometric. The reminder is
        // stored as an empty string rather than removed.
        click(main, R.id.passwordEnableSwitch)
        click(main, R.id.savePasswordBtn)
        assertFalse(prefs().getBoolean("HAS_PASSWORD", true))
        assertFalse(prefs().getBoolean("BIOMETRIC_SENSOR", true))
        assertEquals("", prefs().getString("PASSWORD_REMINDER", null))
        // Saving leaves the password screen; the destination it goes to is not checked.
        assertFalse(nav(main).currentDestination!!.id == R.id.nav_settings_password)
    }

    @Test
    fun biometricSwitchedOffAndOnStaysOnWhenThePromptPasses() {
        prefs().edit().putBoolean("HAS_PASSWORD", true).putString("PASSWORD", "abc").putBoolean("BIOMETRIC_SENSOR", true).commit()
        val main = passwordSettings()
        // Two clicks turn biometric off and then on again. Turning it on raises the prompt, and
        // the prompt's success must keep the switch on so that the save writes true.
        click(main, R.id.passwordBiometricSwitch)
        click(main, R.id.passwordBiometricSwitch)
        biometricCallback(main).onAuthenticationSucceeded(biometricSuccess())
        Thread.sleep(300) // the callback hands the switch to the main thread from a coroutine
        idle()
        click(main, R.id.savePasswordBtn)
        assertTrue(prefs().getBoolean("BIOMETRIC_SENSOR", false))
    }

    @Test
    fun clearedReminderIsSaved() {
        prefs().edit().putBoolean("HAS_PASSWORD", true).putString("PASSWORD", "abc").putString("PASSWORD_REMINDER", "my cat").commit()
        val main = passwordSettings()
        // An emptied reminder is saved as "", replacing "my cat".
        type(main, R.id.passwordReminder, "")
        click(main, R.id.savePasswordBtn)
        assertEquals("", prefs().getString("PASSWORD_REMINDER", null))
    }

    @Test
    fun biometricControlsStayHiddenWithoutASensor() {
        val main = passwordSettings()
        // The sensor is made unavailable before protection is switched on. Both biometric controls
        // are then expected to be GONE.
        Shadow.extract<ShadowBiometricManager>(main.getSystemService(android.hardware.biometrics.BiometricManager::class.java)).setCanAuthenticate(false)
        click(main, R.id.passwordEnableSwitch)
        assertEquals(View.GONE, main.findViewById<View>(R.id.passwordBiometricTitle).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.passwordBiometricSwitch).visibility)
    }
}
