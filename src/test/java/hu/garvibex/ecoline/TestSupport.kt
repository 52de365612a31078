package hu.garvibex.ecoline

import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import com.garvibex.elapilibrary.services.ApiService
import hu.garvibex.ecoline.activities.MainActivity
import hu.garvibex.ecoline.databases.ELRoomDatabase
import hu.garvibex.ecoline.helpers.ViewPagerHelper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Runs the main looper until [done] holds: Room's LiveData and the app's doAsync/GlobalScope work
 * run on real background threads and post their results back to the main thread.
 */
fun idleUntil(timeoutMs: Long = 5000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not reached in $timeoutMs ms")
        Thread.sleep(20)
    }
}

/**
 * Advances the clock until no loading dialog shows: the device container resets its pager's
 * adapter 150 ms after its view is built (through a background coroutine), then closes its dialog.
 */
fun idleUntilLoaded() = idleUntil {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    ShadowDialog.getLatestDialog()?.isShowing != true
}

/**
 * Clears what outlives a test's application in static fields: the database singleton, the view
 * model factory (it keeps the first application), the API client's running requests (their
 * answers may have gone with the last test's main looper), the current fragment and pager position.
 */
fun freshApp() {
    val database = ELRoomDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (database.get(null) as ELRoomDatabase?)?.close()
    database.set(null, null)
    AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    (ApiService::class.java.getDeclaredField("runningRequests").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    MainActivity.currentFragment(null)
    ViewPagerHelper.currentPosition = MutableLiveData(-1)
}
