/*
 * Checks the bug report screen and its message builder. Send must first wait for a date, a time
 * and a reason. It then wraps an ACTION_SEND mail in a chooser, with a text holding the date and
 * time, the reason, granted and denied permissions, and each stored device. freshApp resets the
 * app before each test. The stored device list loads asynchronously, so tests press send
 * repeatedly until the text shows the expected device.
 */
package hu.garvibex.ecoline.bugReport

import android.Manifest
import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.DatePicker
import android.widget.TextView
import android.widget.TimePicker
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.databases.ELRoomDatabase
import hu.garvibex.ecoline.idleUntil
import hu.garvibex.ecoline.freshApp
import hu.garvibex.ecoline.models.DeviceModel
import hu.garvibex.ecoline.ui.bugReport.BugReportActivity
import hu.garvibex.ecoline.ui.bugReport.BugReportViewModel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(AndroidJUnit4::class)
class BugReportTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() = freshApp()

    /**
     * Clicking the field opens a picker dialog. After set confirms it, idling the main looper lets
     * the chosen value reach the activity.
     */
    private fun pick(view: View, set: (Dialog) -> Unit) {
        view.performClick()
        val dialog = ShadowDialog.getLatestDialog() as Dialog
        set(dialog)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun bugReportHandsTheComposedMessageToAMailApp() {
        ELRoomDatabase.getDatabase(app).deviceDAO()!!.addDevice(DeviceModel(hardwareId = "HW1", userName = "anna", deviceName = "Home"))
        val report = Robolectric.buildActivity(BugReportActivity::class.java).setup().get()
        val send = report.findViewById<View>(R.id.bugReportSend)
        send.performClick()
        // Nothing has been picked yet, so send must start no activity.
        assertNull(shadowOf(report).nextStartedActivity)

        pick(report.findViewById(R.id.bugReportDate)) {
            // DatePicker months are zero-based, so 2 is March and shows as "03" in the message.
            it.findViewById<DatePicker>(R.id.datePicker).updateDate(2021, 2, 4)
            it.findViewById<View>(R.id.datePickerBtn).performClick()
        }
        pick(report.findViewById(R.id.bugReportTime)) {
            it.findViewById<TimePicker>(R.id.timePicker).hour = 9
            it.findViewById<TimePicker>(R.id.timePicker).minute = 5
            it.findViewById<View>(R.id.timePickerBtn).performClick()
        }
        report.findViewById<TextView>(R.id.bugReportReasonBox).text = "it froze"
        lateinit var mail: Intent
        // The device list may not have loaded at the first click, so send is pressed again until
        // the mail names HW1. The chooser carries the mail in EXTRA_INTENT.
        idleUntil {
            send.performClick()
            mail = shadowOf(report).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT)!!
            mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("HWID: HW1")
        }
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertArrayEquals(arrayOf(report.getString(R.string.about_email_address)), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        val text = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        // The expected format is "2021. 03. 04, 09:05", followed by the reason on its own line.
        assertTrue(text, text.startsWith("Date and time: 2021. 03. 04, 09:05\nERROR DESCRIPTION: it froze\n"))
    }

    @Test
    fun aDeviceRowChangedWhileTheScreenIsOpenIsListedOnce() {
        val dao = ELRoomDatabase.getDatabase(app).deviceDAO()!!
        dao.addDevice(DeviceModel(hardwareId = "HW1", userName = "anna"))
        val report = Robolectric.buildActivity(BugReportActivity::class.java).setup().get()
        report.findViewById<TextView>(R.id.bugReportReasonBox).text = "r"
        lateinit var text: String
        val mailWith = { name: String ->
            report.findViewById<View>(R.id.bugReportSend).performClick()
            text = shadowOf(report).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
            text.contains("USERNAME:$name")
        }
        idleUntil { mailWith("anna") }
        // Re-adding a copy with the same hardware id changes the user name. The message must then
        // show the new name with a device count of 1, not 2.
        dao.addDevice(dao.getAllDeviceSimple()[0].copy(userName = "bela"))
        idleUntil { mailWith("bela") }
        assertTrue(text, text.contains("DEVICES: 1\n"))
    }

    @Test
    fun messageNumbersDevicesFromOneAndListsGrantedAndDeniedPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val devices = arrayListOf(DeviceModel(hardwareId = "HW1", userName = "anna"), DeviceModel(hardwareId = "HW2", userName = "bela"))
        // Calls createMessage directly with the list, so the database is not involved. Lines are
        // trimmed before being compared.
        val lines = BugReportViewModel(app).createMessage("d", "r", devices).lines().map { it.trim() }
        val granted = lines.indexOf("APP PERMISSIONS:")
        val denied = lines.indexOf("DENIED PERMISSIONS:")
        // Only CAMERA was granted, so it alone sits between the two headers, and the two storage
        // permissions head the denied list.
        assertEquals(listOf("CAMERA"), lines.subList(granted + 1, denied))
        assertEquals(listOf("READ_EXTERNAL_STORAGE", "WRITE_EXTERNAL_STORAGE"), lines.subList(denied + 1, denied + 3))
        // Devices are numbered from 1. The message ends with a newline, which leaves a final empty
        // line.
        assertEquals(listOf("DEVICES: 2", "DEVICE1:", "HWID: HW1", "USERNAME:anna", "DEVICE2:", "HWID: HW2", "USERNAME:bela", ""),
            lines.subList(denied + 3, lines.size))
    }
}
