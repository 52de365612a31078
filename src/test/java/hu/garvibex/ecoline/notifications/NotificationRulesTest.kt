/*
 * Tests NotificationModel's parsers for comma-separated push messages and the string resources it
 * picks for event texts. It also tests the push service's system notification, the detail screen's
 * fields, the list view model's grouping by day and its date filter, and the seen marking done
 * when the pager opens. Rows stored with db.store are read back by ids 1, 2 and 3 in the order
 * they were stored. Asynchronous work is awaited with idleUntil.
 */
package hu.garvibex.ecoline.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.RemoteMessage
import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.databases.ELRoomDatabase
import hu.garvibex.ecoline.idleUntil
import hu.garvibex.ecoline.managers.SharedPreferenceHelper
import hu.garvibex.ecoline.models.ControlInfo
import hu.garvibex.ecoline.models.DeviceModel
import hu.garvibex.ecoline.models.DeviceType
import hu.garvibex.ecoline.models.InputInfo
import hu.garvibex.ecoline.models.NotificationModel
import hu.garvibex.ecoline.models.SMSInfo
import hu.garvibex.ecoline.models.SecuritySystemContactId
import hu.garvibex.ecoline.services.NotificationService
import hu.garvibex.ecoline.ui.notificationListFragment.NotificationListFragmentViewModel
import hu.garvibex.ecoline.ui.notificationSingle.NotificationSingleActivity
import hu.garvibex.ecoline.ui.notificationViewPager.NotificationViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** The rules the push and event screens rest on. */
@RunWith(AndroidJUnit4::class)
class NotificationRulesTest {
    private lateinit var db: ELRoomDatabase
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun setUp() {
        db = freshDatabase()
    }

    /**
     * Turns the resource id chosen for a qualifier and code into English text; the !! fails the
     * test if no resource id comes back.
     */
    private fun eventText(qualifier: Int, code: Int) = app.getString(NotificationModel.getFormattedEventString(
        SecuritySystemContactId(eventQualifier = qualifier, eventCode = code), app.resources, app.packageName)!!)

    @Test
    fun contactIdIsReadByPositionAndItsTextFallsBackToShorterCodesThenUnknown() {
        // The field after the first comma is the contact id; here it yields account 1234,
        // qualifier 3, event 401, and 1 for both trailing values.
        assertEquals(SecuritySystemContactId("1234183401010015", "1234", 3, 401, 1, 1),
            NotificationModel.createSecuritySystemContactId("x,1234183401010015"))
        // An "A" digit counts as 0.
        assertEquals(SecuritySystemContactId("1234181130010015", "1234", 1, 130, 1, 1),
            NotificationModel.createSecuritySystemContactId("x,1234181130010A15"))
        // A message without a comma, one with an extra comma-separated field, and null all give no
        // contact id.
        assertNull(NotificationModel.createSecuritySystemContactId("1234183401010015"))
        assertNull(NotificationModel.createSecuritySystemContactId("x,1234183401010015,y"))
        assertNull(NotificationModel.createSecuritySystemContactId(null))

        // Known qualifier and code pairs map to their texts, qualifier 3 with code 999 falls back
        // to Unknown, and a null contact id gives R.string.unknown directly.
        assertEquals("Armed by user", eventText(3, 401))
        assertEquals("Disarmed", eventText(1, 405))
        assertEquals("Supervisory event", eventText(1, 209))
        assertEquals("Unknown", eventText(3, 999))
        assertEquals(R.string.unknown, NotificationModel.getFormattedEventString(null, app.resources, app.packageName))
    }

    @Test
    fun inputControlAndSmsMessagesAreSplitIntoTheirFieldsOrGiveNull() {
        // The letter after the input number gives the state: A becomes 1 and B becomes 3, which
        // read as activated and restored.
        val activated = NotificationModel.createInputInfo("x,5,A")
        val restored = NotificationModel.createInputInfo("x,7,B")
        assertEquals(listOf(InputInfo(5, 1), InputInfo(7, 3)), listOf(activated, restored))
        val zint = { info: InputInfo? -> NotificationModel.getFormattedZintString(info, app.resources, app.packageName)!! }
        assertEquals(listOf("Input 5 activated", "Input 7 restored"),
            listOf(app.getString(zint(activated), 5), app.getString(zint(restored), 7)))
        assertEquals(R.string.unknown, zint(InputInfo(5, 0)))
        // State 0 has no text of its own and gives unknown, and a message with no state field
        // parses to null.
        assertNull(NotificationModel.createInputInfo("x,5"))

        // A control message needs a name and a model:state pair; missing either part gives null.
        assertEquals(ControlInfo("Gate", "SM-G991B", "ON"), NotificationModel.createControlInfo("x,Gate,SM-G991B:ON"))
        assertNull(NotificationModel.createControlInfo("x,Gate"))
        assertNull(NotificationModel.createControlInfo("x,Gate,SM-G991B"))

        // The phone number runs up to the colon and the rest is the message, so a comma inside the
        // text does not split it.
        assertEquals(SMSInfo("+3612345", "Hello"), NotificationModel.createSMSInfo("x,+3612345:Hello"))
        assertEquals(SMSInfo("+3612345", "Hello, door open"), NotificationModel.createSMSInfo("SM,+3612345:Hello, door open"))
        // Without a colon there is no SMS info, and a null message gives no notification at all.
        assertNull(NotificationModel.createSMSInfo("SM,+3612345"))
        assertNull(NotificationModel.createNotification(null))
    }

    @Test
    fun smsPushWithCommasAndColonsKeepsItsWholeText() {
        // Delivers an smsf push for a stored device straight to the service's onMessageReceived;
        // its body holds a comma and two colons.
        db.store(DeviceModel(hardwareId = "HW1", deviceName = "Home"))
        Robolectric.buildService(NotificationService::class.java).create().get().onMessageReceived(RemoteMessage.Builder("e")
            .setData(mapOf("type" to "smsf", "hwId" to "HW1", "body" to "SM,+3612345:Alarm: door open, gate", "timestamp" to "1")).build())
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        idleUntil { manager.allNotifications.isNotEmpty() }
        // The system notification shows only the number, while the stored row keeps everything
        // after the first colon, which the detail screen then shows.
        assertEquals("Control: +3612345", manager.allNotifications.single().extras.getCharSequence(Notification.EXTRA_TEXT))
        idleUntil { db.notificationDAO()!!.getNotificationById(1) != null }
        assertEquals("Alarm: door open, gate", detail(1).text(R.id.notificationSingleSmsMessageValue))
    }

    /**
     * Opens the detail screen for a notification id and waits until the device name reaches its
     * title, which marks the load as done.
     */
    private fun detail(id: Int): NotificationSingleActivity {
        val activity = Robolectric.buildActivity(NotificationSingleActivity::class.java,
            Intent().putExtra("notificationId", id)).setup().get()
        idleUntil { activity.titleView!!.text == "Home" }
        return activity
    }

    private fun NotificationSingleActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun detailShowsTheFieldsOfEachTypeAndReadsTwelveDigitTimestampsAsHundredthsOfASecond() {
        // The model code in the ucm message is mapped through this table to the full name shown on
        // the detail screen.
        db.deviceTypeDao()!!.insert(DeviceType(0, "SM-G991B", "Samsung Galaxy S21 5G"))
        db.store(DeviceModel(hardwareId = "HW1", deviceName = "Home"),
            NotificationModel(hardwareId = "HW1", message = "x,1234183401010015", timestamp = "1700000000000", type = "cidt"),
            NotificationModel(hardwareId = "HW1", message = "x,5,A", timestamp = "170000000000", type = "zint"),
            NotificationModel(hardwareId = "HW1", message = "x,Gate,SM-G991B:ON", timestamp = "1700000000000", type = "ucm"))
        // This is the date pattern the detail screen is expected to print.
        val format = SimpleDateFormat("yyyy. MM. dd. HH:mm", Locale.getDefault())

        val cidt = detail(1)
        // Contact id fields: the full id as account, qualifier, event, partition and zone; the
        // event as qualifier and code; then the account, partition, zone, text and date.
        assertEquals(listOf("1234 3 401 1 1", "3 401", "1234", "1", "1", "Armed by user", format.format(Date(1700000000000))),
            listOf(R.id.notificationSingleFullContactIdValue, R.id.notificationSingleEventValue, R.id.notificationSingleAccountNumberValue,
                R.id.notificationSinglePartitionValue, R.id.notificationSingleZoneValue, R.id.notificationSingleShortDesc,
                R.id.notificationSingleDate).map { cidt.text(it) })
        assertEquals(View.VISIBLE, cidt.findViewById<View>(R.id.securitySystemGroup).visibility)

        // This row's timestamp has twelve digits: 170000000000 read as hundredths is 1700000000000
        // ms, so it prints the same date as the other rows.
        val zint = detail(2)
        assertEquals(listOf("5", "Input 5 activated", format.format(Date(1700000000000))),
            listOf(R.id.notificationSingleZoneValue, R.id.notificationSingleShortDesc, R.id.notificationSingleDate).map { zint.text(it) })

        val ucm = detail(3)
        // The full device name is looked up after the screen opens, hence the separate wait.
        idleUntil { ucm.text(R.id.notificationSingleControlDeviceValue) == "Samsung Galaxy S21 5G" }
        assertEquals(listOf("Gate", "Control: ON"),
            listOf(R.id.notificationSingleControlValue, R.id.notificationSingleShortDesc).map { ucm.text(it) })
    }

    @Test
    fun eventsAreGroupedByLocalDayAndTheFilterKeepsBothBounds() {
        val zone = TimeZone.getDefault()
        // Fixes the zone so local midnights are known; at() reads the default zone, so it must run
        // after this, and the finally restores the zone for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Budapest"))
        try {
            // The times straddle two midnights: 23:59 on the 13th, 00:30 and 23:00 on the 14th,
            // and 00:00 on the 15th, giving groups of 1, 2 and 1 keyed by local midnight.
            val times = listOf(at(13, 23, 59), at(14, 0, 30), at(14, 23, 0), at(15, 0))
            val events = ArrayList(times.map { NotificationModel(timestamp = it, type = "zint") })
            val viewModel = NotificationListFragmentViewModel(app)

            val groups = viewModel.getNotificationListGroupByDate(events).value!!
            assertEquals(listOf(at(13, 0), at(14, 0), at(15, 0)), groups.map { it.date })
            assertEquals(listOf(1, 2, 1), groups.map { it.list.size })

            // The bounds are exactly the two events on the 14th, and both survive, so neither
            // bound is exclusive.
            val filtered = viewModel.filterByDate(times[1].toLong(), times[2].toLong(), events)!!.value!!
            assertEquals(listOf(at(14, 0)), filtered.map { it.date })
            assertEquals(times.subList(1, 3), filtered[0].list.map { it.timestamp })
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun openingTheListMarksSeenOnlyEventsUpToTheLastSeenTime() {
        // One event a minute in the past and one an hour in the future bracket the moment the list
        // is opened.
        val now = System.currentTimeMillis()
        db.store(DeviceModel(hardwareId = "HW1", deviceName = "Home"),
            NotificationModel(hardwareId = "HW1", message = "x,5,A", timestamp = "${now - 60_000}", type = "zint"),
            NotificationModel(hardwareId = "HW1", message = "x,6,A", timestamp = "${now + 3_600_000}", type = "zint"))

        Robolectric.buildActivity(NotificationViewPager::class.java).setup()
        idleUntil { db.notificationDAO()!!.getNotificationById(1).isSeen }
        val lastSeen = SharedPreferenceHelper.defaultPrefs(app).getLong("LAST_SEEN_TIMESTAMP", 0)
        // The saved last-seen time falls between the test start and the future event, and that
        // event stays unseen.
        assertTrue(lastSeen in now..now + 3_600_000)
        assertEquals(false, db.notificationDAO()!!.getNotificationById(2).isSeen)
    }
}
