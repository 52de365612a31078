package hu.garvibex.ecoline

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import com.garvibex.elapilibrary.services.ApiService
import hu.garvibex.ecoline.activities.MainActivity
import hu.garvibex.ecoline.databases.ELRoomDatabase
import hu.garvibex.ecoline.helpers.ViewPagerHelper
import androidx.test.core.app.ApplicationProvider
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

/** Gives the app a gallery that answers the wallpaper pick (ACTION_PICK of images). */
fun gallery() = shadowOf(ApplicationProvider.getApplicationContext<Application>().packageManager).addResolveInfoForIntent(
    Intent(Intent.ACTION_PICK).setType("image/*"),
    ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "gallery"; name = "Gallery" } })

/** Grants the permissions the wallpaper pick asks for. */
fun grantWallpaperPermissions() = shadowOf(ApplicationProvider.getApplicationContext<Application>())
    .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

/**
 * Advances the clock in 50 ms steps until no loading dialog shows. The device container closes
 * its dialog when it resumes, so this does not wait for its adapter reset 150 ms after its view is
 * built (through a background coroutine); openDevicePage waits for that.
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
