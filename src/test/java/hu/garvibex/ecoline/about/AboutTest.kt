/*
 * Drives the About screen of MainActivity from a fresh app state: the app id it shows, tapping
 * that id to change its text size and show or hide the copy icon, copying it to the clipboard, and
 * opening the web, email and bug report links.
 */
package hu.garvibex.ecoline.about

import androidx.navigation.Navigation
import hu.garvibex.ecoline.idleUntil
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.ext.junit.runners.AndroidJUnit4
import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.activities.MainActivity
import hu.garvibex.ecoline.freshApp
import hu.garvibex.ecoline.lockScreen.started
import hu.garvibex.ecoline.managers.AndroidAppIDManager
import hu.garvibex.ecoline.ui.bugReport.BugReportActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AboutTest {

    @Before
    fun setUp() = freshApp()

    @Test
    fun aboutShowsAndCopiesTheAppIdAndOpensLinksAndBugReport() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With no device stored, MainActivity settles on add-device, and the test waits for that
        // before clicking the About menu item.
        idleUntil { Navigation.findNavController(main, R.id.nav_host_fragment).currentDestination?.id == R.id.nav_add_device }
        shadowOf(main).clickMenuItem(R.id.nav_about)
        shadowOf(Looper.getMainLooper()).idle()
        val appId = main.findViewById<TextView>(R.id.appIdContent)
        assertEquals(AndroidAppIDManager.getAppID(main), appId.text)

        // Each tap on the id toggles it: the first changes its text size and hides the copy icon,
        // the second shows the icon again.
        val size = appId.textSize
        appId.performClick()
        assertNotEquals(size, appId.textSize)
        assertEquals(View.GONE, main.findViewById<View>(R.id.copyAppIDIV).visibility)
        appId.performClick()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.copyAppIDIV).visibility)

        main.findViewById<View>(R.id.copyAppIDIV).performClick()
        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copy icon puts the shown id into the first clip item.
        assertEquals(appId.text, clipboard.primaryClip!!.getItemAt(0).text)

        main.findViewById<View>(R.id.appInfoWebContent).performClick()
        // Links go out as chooser intents, so the intent that was actually chosen is read from
        // EXTRA_INTENT.
        var chosen = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, chosen.action)
        assertEquals(main.getString(R.string.about_web_address), chosen.dataString)
        main.findViewById<View>(R.id.appInfoEmailContent).performClick()
        chosen = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, chosen.action)
        // The email address is the part of the SENDTO data after its scheme.
        assertEquals(main.getString(R.string.about_email_address), chosen.data!!.schemeSpecificPart)

        main.findViewById<View>(R.id.bugReportTitle).performClick()
        // The bug report title opens BugReportActivity.
        assertEquals(BugReportActivity::class.java.name, started(main))
    }
}
