/*
 * Drives NotificationService under Robolectric by building the service and calling
 * onMessageReceived with RemoteMessages made from key/value pairs, the way Firebase hands them
 * over. Each push is then checked for three effects: the notification posted through
 * NotificationManager, the row written to ELRoomDatabase, and the LocalBroadcastManager "STATUS"
 * broadcast. Each test starts from freshDatabase() with device HW1 named "Home" stored, and with a
 * receiver that collects the "data" extra of every STATUS broadcast into broadcasts. Database and
 * notification effects are polled with idleUntil rather than asserted as soon as the call returns.
 * The last test points the app at an ELApiStandIn server through the elapi.url system property to
 * check token registration.
 */
package hu.garvibex.ecoline.notifications

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.RemoteMessage
import elapistandin.ELApiStandIn
import hu.garvibex.ecoline.databases.ELRoomDatabase
import hu.garvibex.ecoline.idleUntil
import hu.garvibex.ecoline.managers.AndroidAppIDManager
import hu.garvibex.ecoline.models.DeviceModel
import hu.garvibex.ecoline.services.NotificationService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executors

/** Job 17: push messages handed to NotificationService as Firebase hands them, and a new token. */
@RunWith(AndroidJUnit4::class)
class NotificationServiceTest {
    /**
     * Set again by setUp before each test, from freshDatabase.
     */
    private lateinit var db: ELRoomDatabase
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Holds the "data" extra of every STATUS broadcast in arrival order. Its size shows which push
     * types broadcast and which do not.
     */
    private val broadcasts = mutableListOf<String>()
    /**
     * A states payload for HW1 with one sarm entry at index 0 holding "1". The tests expect it to
     * set the stored isArmed of HW1 to true.
     */
    private val states = """[{"hwId":"HW1","sarm":[{"index":0,"value":"1"}]}]"""

    @Before
    fun setUp() {
        db = freshDatabase()
        // The stored name "Home" becomes the title of HW1's notifications. A push for an id that
        // is not stored shows the hardware id as its title instead.
        db.store(DeviceModel(hardwareId = "HW1", deviceName = "Home"))
        // Listens on the application context's LocalBroadcastManager for action STATUS and keeps
        // only the data extra of each broadcast.
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { broadcasts.add(i.getStringExtra("data")!!) }
        }, IntentFilter("STATUS"))
    }

    /**
     * Each call builds and creates a new NotificationService, so every push goes through a
     * separately created service.
     */
    private fun service() = Robolectric.buildService(NotificationService::class.java).create().get()

    /**
     * Puts the pairs into the data map of a RemoteMessage addressed to "ecoline". If a key is
     * given twice, the last value wins, as with mapOf.
     */
    private fun push(vararg data: Pair<String, String>) =
        service().onMessageReceived(RemoteMessage.Builder("ecoline").setData(mapOf(*data)).build())

    /**
     * Waits until the shadow NotificationManager holds exactly count notifications, then returns
     * each one as "title|text" read from its extras. A missing title or text appears as "null" in
     * its place.
     */
    private fun posted(count: Int): List<String> {
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        idleUntil { manager.allNotifications.size == count }
        return manager.allNotifications.map {
            "${it.extras.getCharSequence(Notification.EXTRA_TITLE)}|${it.extras.getCharSequence(Notification.EXTRA_TEXT)}"
        }
    }

    @Test
    fun cidtPushIsStoredPostedBroadcastAndSetsTheArmedState() {
        push("type" to "cidt", "hwId" to "HW1", "body" to "x,1234183401010015", "timestamp" to "1700000000000", "states" to states)

        // The title comes from the stored device name and the text from the cidt body.
        assertEquals(listOf("Home|Armed by user"), posted(1))
        // Android 12+ refuses a PendingIntent with no mutability flag once the target is 31 or more (Robolectric does not).
        val flags = shadowOf(shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications[0].contentIntent).flags
        // Passes if targetSdkVersion is below 31, or if the content intent carries FLAG_IMMUTABLE
        // or FLAG_MUTABLE. For example, a target of 33 with neither flag set fails.
        assertTrue(context.applicationInfo.targetSdkVersion < 31 || flags and (PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_MUTABLE) != 0)
        // The armed state is written after onMessageReceived returns, so it is polled rather than
        // read at once.
        idleUntil { db.deviceDAO()!!.getDeviceByHwId("HW1")?.isArmed == true }
        // Id 1 expects this push to be the first notification row stored since freshDatabase.
        val stored = db.notificationDAO()!!.getNotificationById(1)
        assertEquals(listOf("HW1", "cidt", "x,1234183401010015", "1700000000000"),
            listOf(stored.hardwareId, stored.type, stored.message, stored.timestamp))
        // A single broadcast is expected: the cidt push itself, with the states key carried in its
        // data.
        assertEquals(1, broadcasts.size)
        assertTrue(broadcasts[0].contains("\"states\""))
    }

    @Test
    fun otherTypesArePostedWithTheirTextAndStateChangesOnlyBroadcast() {
        push("type" to "zint", "hwId" to "HW1", "body" to "x,5,A", "timestamp" to "1")
        push("type" to "ucm", "hwId" to "HW1", "body" to "x,Gate,SM-G991B:ON", "timestamp" to "2")
        push("type" to "smsf", "hwId" to "HW9", "body" to "x,+3612345:Hello", "timestamp" to "3")
        // statesChanges posts no notification, so posted(3) below counts only the three event
        // pushes.
        push("type" to "statesChanges", "hwId" to "HW1", "states" to states)

        // A device that is not stored gives its hardware id as the title.
        assertEquals(setOf("Home|Input 5 activated", "Home|Control: Gate", "HW9|Control: +3612345"), posted(3).toSet())
        // The three event pushes are stored as rows 1 to 3. The missing row 4 shows that the
        // statesChanges push was not stored.
        idleUntil { db.notificationDAO()!!.getNotificationById(3) != null }
        assertEquals(null, db.notificationDAO()!!.getNotificationById(4))
        // Only the statesChanges push broadcasts; the zint, ucm and smsf pushes do not.
        assertEquals(1, broadcasts.size)
        assertTrue(broadcasts[0].contains("statesChanges"))
    }

    @Test
    fun stateChangeUpdatesTheStoredArmedStateButIsNotStored() {
        push("type" to "statesChanges", "hwId" to "HW1", "states" to states)
        idleUntil { db.deviceDAO()!!.getDeviceByHwId("HW1")?.isArmed == true }
        // The state change updates the device but adds no notification row.
        assertEquals(null, db.notificationDAO()!!.getNotificationById(1))
    }

    @Test
    fun pushWithoutStateDataKeepsTheStoredArmedState() {
        // HW2 starts armed, with a lastStartedTimeStamp of 5.
        db.store(DeviceModel(hardwareId = "HW2", isArmed = true, lastStartedTimeStamp = 5))
        push("type" to "zint", "hwId" to "HW2", "body" to "x,5,A", "timestamp" to "1")
        // The push clears lastStartedTimeStamp. Waiting for that shows the device row has been
        // rewritten before isArmed is checked.
        idleUntil { db.deviceDAO()!!.getDeviceByHwId("HW2")?.lastStartedTimeStamp == null }
        // The push carries no states, so isArmed keeps its stored value of true.
        assertEquals(true, db.deviceDAO()!!.getDeviceByHwId("HW2")?.isArmed)
    }

    @Test
    fun newTokenIsRegisteredAtTheApiWithTheAppId() {
        // Starts an ELApiStandIn server and points the app at it through elapi.url. The finally
        // block clears the property and stops the server even when the wait fails.
        val api = ELApiStandIn().start()
        System.setProperty("elapi.url", api.url)
        try {
            val service = service()
            // Firebase calls it on a background thread; get() rethrows what it threw there.
            Executors.newSingleThreadExecutor().submit { service.onNewToken("token-1") }.get()
            // The token is expected to be filed under this installation's app id from
            // AndroidAppIDManager.
            idleUntil { api.pushTokens[AndroidAppIDManager.getAppID(context)] == "token-1" }
        } finally {
            System.clearProperty("elapi.url")
            api.stop()
        }
    }
}
