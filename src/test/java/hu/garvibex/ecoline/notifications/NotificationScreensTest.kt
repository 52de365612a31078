/*
 * Exercises the notification screens under Robolectric: the per-device pager, the list activity,
 * the filter screen whose result is handed back by hand, the detail screen and the event row
 * adapter. setUp resets the shared pager position and stores two devices. Home gets three events
 * on 13 and 14 November and Gate gets one on the 12th, so ids 1 to 3 belong to HW1 and id 4 to
 * HW2. Lists are compared as the flattened texts of their views with single-character icon letters
 * dropped, and a missing list reads as empty so it can be polled. day14 and day13 are the expected
 * blocks, newest event first.
 */
package hu.garvibex.ecoline.notifications

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.viewpager2.widget.ViewPager2
import elapistandin.ELApiStandIn
import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.activities.MainActivity
import hu.garvibex.ecoline.adapters.NotificationAdapter
import hu.garvibex.ecoline.databases.ELRoomDatabase
import hu.garvibex.ecoline.helpers.ViewPagerHelper
import hu.garvibex.ecoline.idleUntil
import hu.garvibex.ecoline.models.DeviceModel
import hu.garvibex.ecoline.models.NotificationModel
import hu.garvibex.ecoline.ui.deviceContainer.DeviceContainer
import hu.garvibex.ecoline.ui.notificationFilter.NotificationFilterActivity
import hu.garvibex.ecoline.ui.notificationList.NotificationListActivity
import hu.garvibex.ecoline.ui.notificationSingle.NotificationSingleActivity
import hu.garvibex.ecoline.ui.notificationViewPager.NotificationViewPager
import hu.garvibex.ecoline.ui.singleDevice.SingleDeviceFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Jobs 13 to 16: the notification pager, its lists, the filter screen and the detail screen. */
@RunWith(AndroidJUnit4::class)
class NotificationScreensTest {
    private lateinit var db: ELRoomDatabase
    private val day13 = listOf("2023 Nov 13.", "12:00 Input 5 activated")
    /**
     * Within a day the 18:00 event comes before the 10:00 one, and the smsf row reads Control:
     * followed by the phone number.
     */
    private val day14 = listOf("2023 Nov 14.", "18:00 Control: +3612345", "10:00 Armed by user")

    @Before
    fun setUp() {
        // The pager's page is shared app-wide; a pager opens on the first page until one is picked.
        ViewPagerHelper.currentPosition.value = -1
        db = freshDatabase()
        // Event times come from at() in the default zone, so the expected clock texts hold in any
        // zone.
        db.store(DeviceModel(hardwareId = "HW1", deviceName = "Home"),
            NotificationModel(hardwareId = "HW1", message = "x,5,A", timestamp = at(13, 12), type = "zint"),
            NotificationModel(hardwareId = "HW1", message = "x,1234183401010015", timestamp = at(14, 10), type = "cidt"),
            NotificationModel(hardwareId = "HW1", message = "x,+3612345:Hello", timestamp = at(14, 18), type = "smsf"))
        db.store(DeviceModel(hardwareId = "HW2", deviceName = "Gate"),
            NotificationModel(hardwareId = "HW2", message = "x,Gate,SM-G991B:ON", timestamp = at(12, 9), type = "ucm"))
    }

    /** The pager as the device page's notifications icon starts it: no extras. */
    private fun openPager(): NotificationViewPager {
        // More than two texts means a day header and at least some rows have been bound.
        val pager = Robolectric.buildActivity(NotificationViewPager::class.java, Intent()).setup().get()
        idleUntil { list(pager).size > 2 }
        return pager
    }

    /** The texts the list on screen shows, without the icon letters. */
    private fun list(activity: Activity): List<String> =
        activity.findViewById<View?>(R.id.notificationListRecyclerView)?.let(::texts).orEmpty().filter { it.length > 1 }

    @Test
    fun pagerHasOneListPerDeviceGroupedByDayNewestFirstAndMarksThemSeen() {
        val pager = openPager()
        // Two devices with events give two pages, and the first page is Home.
        assertEquals(2, pager.adapter.itemCount)
        assertEquals("Home", pager.findViewById<TextView>(R.id.notificationListTitle).text)
        assertEquals(day14 + day13, list(pager))
        // Opening Home's page marks only its three events seen; Gate's event 4 stays unseen.
        idleUntil { (1..3).all { db.notificationDAO()!!.getNotificationById(it).isSeen } }
        assertEquals(false, db.notificationDAO()!!.getNotificationById(4).isSeen)

        // Jumps to Gate's page without animation, then waits for its title, date and row among all
        // of the pager's texts.
        pager.viewPager!!.setCurrentItem(1, false)
        idleUntil { texts(pager.viewPager!!).containsAll(listOf("Gate", "2023 Nov 12.", "09:00 Control: Gate")) }
    }

    /** Opens the filter screen from [screen]'s filter icon, picks [day] as both bounds unless null, and hands its result back. */
    private fun filter(screen: Activity, day: Int?): NotificationFilterActivity {
        screen.findViewById<View>(R.id.notificationListFilterIcon).performClick()
        // The filter is started for a result; the same intent builds the filter activity and later
        // delivers its result code back.
        val toFilter = shadowOf(screen).nextStartedActivityForResult.intent
        val filter = Robolectric.buildActivity(NotificationFilterActivity::class.java, toFilter).setup().get()
        // The title reaching the device name shows the filter screen has loaded.
        idleUntil { filter.findViewById<TextView>(R.id.notificationFilterTitle).text == "Home" }
        day?.let { pick(filter, R.id.notificationFilterFrom, it); pick(filter, R.id.notificationFilterTo, it) }
        filter.findViewById<View>(R.id.notificationFilterButton).performClick()
        // The filter's result code is handed to the opener by hand, with no data intent.
        shadowOf(screen).receiveResult(toFilter, shadowOf(filter).resultCode, null)
        return filter
    }

    @Test
    fun filterScreenLimitsTheListToThePickedDaysUntilCleared() {
        val pager = openPager()
        // The To field shows the picked day as month and day, 11. 14.
        assertEquals("11. 14.", filter(pager, 14).findViewById<TextView>(R.id.notificationFilterTo).text)

        idleUntil { list(pager) == day14 }
        // The applied range is echoed in a box above the list; deleting it restores both days and
        // hides the box.
        assertEquals("2023. 11. 14 - 2023. 11. 14", pager.findViewById<TextView>(R.id.notificationFilterSetDatesText).text)
        pager.findViewById<View>(R.id.notificationFilterSetDatesDelete).performClick()
        idleUntil { list(pager) == day14 + day13 }
        assertEquals(View.GONE, pager.findViewById<View>(R.id.notificationFilterSetDatesBox).visibility)

        // Opened again, the screen shows today in both fields, applies today and opens its dialog on today.
        val again = filter(pager, null)
        val today = SimpleDateFormat("yyyy. MM. dd", Locale.getDefault()).format(Date())
        assertEquals("$today - $today", pager.findViewById<TextView>(R.id.notificationFilterSetDatesText).text)
        // Today's range matches none of the 2023 events, so the list adapter is empty.
        assertEquals(0, pager.findViewById<RecyclerView>(R.id.notificationListRecyclerView).adapter!!.itemCount)
        again.findViewById<View>(R.id.notificationFilterFrom).performClick()
        val picker = ShadowDialog.getLatestDialog().findViewById<android.widget.DatePicker>(R.id.datePicker)
        // DatePicker months count from 0, hence the + 1 when formatting.
        assertEquals(today, "%d. %02d. %02d".format(picker.year, picker.month + 1, picker.dayOfMonth))

        // Cleared a second time, a new event still resets the list once.
        pager.findViewById<View>(R.id.notificationFilterSetDatesDelete).performClick()
        // The observer is attached after the second clear, so it counts only the changes the new
        // event causes.
        var resets = 0
        pager.findViewById<RecyclerView>(R.id.notificationListRecyclerView).adapter!!.registerAdapterDataObserver(
            object : RecyclerView.AdapterDataObserver() { override fun onChanged() { resets++ } })
        db.notificationDAO()!!.addNotification(NotificationModel(hardwareId = "HW1", message = "x,6,A",
            timestamp = "${System.currentTimeMillis() + 3_600_000}", type = "zint"))
        idleUntil { resets > 0 }
        // After the first reset, a short sleep and another drain let any late second update land,
        // so a count of exactly 1 rules out a double reset.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, resets)
    }

    @Test
    fun pagerOpenedFromTheSecondDevicesPageMarksOnlyThatDevicesEventsSeen() {
        val api = ELApiStandIn().start()
        System.setProperty("elapi.url", api.url)
        try {
            // MainActivity runs against the ELApiStandIn server, and the page count reaching 2
            // means both stored devices are shown.
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            idleUntil { main.supportFragmentManager.fragments.isNotEmpty() && DeviceContainer.viewPager.adapter?.itemCount == 2 }
            DeviceContainer.viewPager.setCurrentItem(1, false)
            val page = main.supportFragmentManager.fragments.filterIsInstance<SingleDeviceFragment>()
            // Waits until the resumed page is HW2's, so the notifications icon clicked next is on
            // Gate's page.
            idleUntil { page.any { it.isResumed && it.requireArguments().getString("hwId") == "HW2" } }
            page.single { it.isResumed }.requireView().findViewById<View>(R.id.mainViewNotifications).performClick()
            // The pager is built from the intent the icon started; the wait on event 4 and the
            // check on 1 to 3 show that only Gate's events get marked.
            Robolectric.buildActivity(NotificationViewPager::class.java, shadowOf(main).nextStartedActivity).setup()
            idleUntil { db.notificationDAO()!!.getNotificationById(4).isSeen }
            // An extra second of clock lets any further marking run before HW1's events are
            // checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(listOf(false, false, false), (1..3).map { db.notificationDAO()!!.getNotificationById(it).isSeen })
        } finally {
            // Clearing the property keeps later tests from picking up this server's url.
            System.clearProperty("elapi.url")
            api.stop()
        }
    }

    @Test
    fun tapOnAnEventOpensItsDetail() {
        val pager = openPager()
        // The first group is the 14th, and its first row is the 18:00 smsf event, so the detail
        // should show that SMS.
        val group = pager.findViewById<RecyclerView>(R.id.notificationListRecyclerView).getChildAt(0)
        group.findViewById<RecyclerView>(R.id.notificationItemRecyclerView).getChildAt(0).performClick()
        idleUntil { shadowOf(pager).peekNextStartedActivity() != null }
        // The tap starts the detail screen, and that intent is replayed into a built activity.
        val detail = Robolectric.buildActivity(NotificationSingleActivity::class.java, shadowOf(pager).nextStartedActivity).setup().get()

        idleUntil { detail.titleView!!.text == "Home" }
        assertEquals("Control: +3612345", detail.shortDesc!!.text)
        assertEquals("+3612345", detail.findViewById<TextView>(R.id.notificationSinglePhoneNumberValue).text)
        assertEquals("Hello", detail.findViewById<TextView>(R.id.notificationSingleSmsMessageValue).text)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.smsGroup).visibility)
    }

    @Test
    fun notificationListActivityShowsTheGroupedListOfTheDeviceInItsExtrasAndFiltersIt() {
        // The list activity takes the device from the hwId extra and shows only that device's
        // events.
        val intent = Intent().putExtra("hwId", "HW1")
        val activity = Robolectric.buildActivity(NotificationListActivity::class.java, intent).setup().get()
        idleUntil { list(activity) == day14 + day13 }
        filter(activity, 14)
        idleUntil { list(activity) == day14 }
    }

    @Test
    fun aReusedEventRowDropsTheTintOfTheItemItShowedBeforeAndAnSmsWithoutTextGetsABlankLetter() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Binding one holder to three positions in turn mimics RecyclerView reusing a row.
        val adapter = NotificationAdapter(app)
        adapter.setList(arrayListOf(NotificationModel(message = "x,+3612345:Hello", timestamp = at(14, 18), type = "smsf"),
            NotificationModel(message = "x,5,A", timestamp = at(13, 12), type = "zint"),
            NotificationModel(message = "x,+3612345", timestamp = at(14, 19), type = "smsf")))
        val row = adapter.createViewHolder(FrameLayout(app), 0)
        adapter.bindViewHolder(row, 0)
        assertEquals(app.getColor(R.color.mattGreen), row.typeIcon.backgroundTintList!!.defaultColor)
        adapter.bindViewHolder(row, 1)
        // The zint row must clear the green tint left by the smsf row bound before it.
        assertNull(row.typeIcon.backgroundTintList)
        adapter.bindViewHolder(row, 2)
        // The third message has no colon, so it yields no SMS text, and its letter is a single
        // space.
        assertEquals(" ", row.typeIcon.text.toString())
    }

    private fun pick(filter: Activity, field: Int, day: Int) {
        filter.findViewById<View>(field).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // Sets November 2023 with the given day, then confirms with the dialog's button.
        dialog.findViewById<android.widget.DatePicker>(R.id.datePicker).updateDate(2023, Calendar.NOVEMBER, day)
        dialog.findViewById<View>(R.id.datePickerBtn).performClick()
    }
}

/** Epoch milliseconds of a local time in November 2023. */
fun at(day: Int, hour: Int, minute: Int = 0) = Calendar.getInstance()
    .apply { set(2023, Calendar.NOVEMBER, day, hour, minute, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis.toString()

/**
 * Collects every TextView's text depth-first in child order; other leaf views add nothing.
 */
fun texts(v: View): List<String> = when (v) {
    is TextView -> listOf(v.text.toString())
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}
