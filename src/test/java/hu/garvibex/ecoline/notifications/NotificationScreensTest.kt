package hu.garvibex.ecoline.notifications

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.viewpager2.widget.ViewPager2
import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.databases.ELRoomDatabase
import hu.garvibex.ecoline.helpers.ViewPagerHelper
import hu.garvibex.ecoline.idleUntil
import hu.garvibex.ecoline.models.DeviceModel
import hu.garvibex.ecoline.models.NotificationModel
import hu.garvibex.ecoline.ui.notificationFilter.NotificationFilterActivity
import hu.garvibex.ecoline.ui.notificationList.NotificationListActivity
import hu.garvibex.ecoline.ui.notificationSingle.NotificationSingleActivity
import hu.garvibex.ecoline.ui.notificationViewPager.NotificationViewPager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

/** Jobs 13 to 16: the notification pager, its lists, the filter screen and the detail screen. */
@RunWith(AndroidJUnit4::class)
class NotificationScreensTest {
    private lateinit var db: ELRoomDatabase
    private val day13 = listOf("2023 Nov 13.", "12:00 Input 5 activated")
    private val day14 = listOf("2023 Nov 14.", "18:00 Control: +3612345", "10:00 Armed by user")

    @Before
    fun setUp() {
        // The pager's page is shared app-wide; a pager opens on the first page until one is picked.
        ViewPagerHelper.currentPosition.value = -1
        db = freshDatabase()
        db.store(DeviceModel(hardwareId = "HW1", deviceName = "Home"),
            NotificationModel(hardwareId = "HW1", message = "x,5,A", timestamp = at(13, 12), type = "zint"),
            NotificationModel(hardwareId = "HW1", message = "x,1234183401010015", timestamp = at(14, 10), type = "cidt"),
            NotificationModel(hardwareId = "HW1", message = "x,+3612345:Hello", timestamp = at(14, 18), type = "smsf"))
        db.store(DeviceModel(hardwareId = "HW2", deviceName = "Gate"),
            NotificationModel(hardwareId = "HW2", message = "x,Gate,SM-G991B:ON", timestamp = at(12, 9), type = "ucm"))
    }

    /** The pager as the device page's notifications icon starts it: no extras. */
    private fun openPager(): NotificationViewPager {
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
        assertEquals(2, pager.adapter.itemCount)
        assertEquals("Home", pager.findViewById<TextView>(R.id.notificationListTitle).text)
        assertEquals(day14 + day13, list(pager))
        idleUntil { (1..3).all { db.notificationDAO()!!.getNotificationById(it).isSeen } }
        assertEquals(false, db.notificationDAO()!!.getNotificationById(4).isSeen)

        pager.viewPager!!.setCurrentItem(1, false)
        idleUntil { texts(pager.viewPager!!).containsAll(listOf("Gate", "2023 Nov 12.", "09:00 Control: Gate")) }
    }

    @Test
    fun filterScreenLimitsTheListToThePickedDaysUntilCleared() {
        val pager = openPager()
        pager.findViewById<View>(R.id.notificationListFilterIcon).performClick()
        val toFilter = shadowOf(pager).nextStartedActivityForResult.intent
        val filter = Robolectric.buildActivity(NotificationFilterActivity::class.java, toFilter).setup().get()
        idleUntil { filter.findViewById<TextView>(R.id.notificationFilterTitle).text == "Home" }
        pick(filter, R.id.notificationFilterFrom, 14)
        pick(filter, R.id.notificationFilterTo, 14)
        assertEquals("11. 14.", filter.findViewById<TextView>(R.id.notificationFilterTo).text)
        filter.findViewById<View>(R.id.notificationFilterButton).performClick()
        shadowOf(pager).receiveResult(toFilter, shadowOf(filter).resultCode, null)

        idleUntil { list(pager) == day14 }
        assertEquals("2023. 11. 14 - 2023. 11. 14", pager.findViewById<TextView>(R.id.notificationFilterSetDatesText).text)
        pager.findViewById<View>(R.id.notificationFilterSetDatesDelete).performClick()
        idleUntil { list(pager) == day14 + day13 }
        assertEquals(View.GONE, pager.findViewById<View>(R.id.notificationFilterSetDatesBox).visibility)
    }

    @Test
    fun tapOnAnEventOpensItsDetail() {
        val pager = openPager()
        val group = pager.findViewById<RecyclerView>(R.id.notificationListRecyclerView).getChildAt(0)
        group.findViewById<RecyclerView>(R.id.notificationItemRecyclerView).getChildAt(0).performClick()
        idleUntil { shadowOf(pager).peekNextStartedActivity() != null }
        val detail = Robolectric.buildActivity(NotificationSingleActivity::class.java, shadowOf(pager).nextStartedActivity).setup().get()

        idleUntil { detail.titleView!!.text == "Home" }
        assertEquals("Control: +3612345", detail.shortDesc!!.text)
        assertEquals("+3612345", detail.findViewById<TextView>(R.id.notificationSinglePhoneNumberValue).text)
        assertEquals("Hello", detail.findViewById<TextView>(R.id.notificationSingleSmsMessageValue).text)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.smsGroup).visibility)
    }

    @Test
    fun notificationListActivityShowsTheGroupedListOfTheDeviceInItsExtras() {
        val intent = Intent().putExtra("hwId", "HW1")
        val activity = Robolectric.buildActivity(NotificationListActivity::class.java, intent).setup().get()
        idleUntil { list(activity) == day14 + day13 }
    }

    private fun pick(filter: Activity, field: Int, day: Int) {
        filter.findViewById<View>(field).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<android.widget.DatePicker>(R.id.datePicker).updateDate(2023, Calendar.NOVEMBER, day)
        dialog.findViewById<View>(R.id.datePickerBtn).performClick()
    }
}

/** Epoch milliseconds of a local time in November 2023. */
fun at(day: Int, hour: Int, minute: Int = 0) = Calendar.getInstance()
    .apply { set(2023, Calendar.NOVEMBER, day, hour, minute, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis.toString()

fun texts(v: View): List<String> = when (v) {
    is TextView -> listOf(v.text.toString())
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}
