/*
 * Tests the push settings screen of DeviceSettingsActivity against an ELApiStandIn server that
 * holds four settings for HW1. It covers the rows and switch states shown, which changes Save
 * sends, and how the screen reacts to a refused change, to no network and to a rebound row.
 * openPushSettings opens device settings, taps the notification entry, and waits for the
 * nav_push_settings destination, for the settings request to be answered and for four rows. Every
 * test therefore starts from a loaded list. Each test then clicks switches, calls save (which
 * waits for the API client's requests to finish) and reads the stored settings back from the
 * server.
 */
package hu.garvibex.ecoline.pushSettings

import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import elapistandin.ELApiStandIn
import elapistandin.ELApiStandIn.PushSetting
import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.adapters.PushSettingsAdapter
import hu.garvibex.ecoline.changePassword.nav
import hu.garvibex.ecoline.deviceSettings.openSettings
import hu.garvibex.ecoline.idleUntil
import hu.garvibex.ecoline.singleDevice.app
import hu.garvibex.ecoline.singleDevice.idleUntilAnswered
import hu.garvibex.ecoline.singleDevice.latestToast
import hu.garvibex.ecoline.singleDevice.noNetwork
import hu.garvibex.ecoline.freshApp
import hu.garvibex.ecoline.singleDevice.standInWithDevice
import hu.garvibex.ecoline.ui.deviceSettingsActivity.DeviceSettingsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowDialog

@RunWith(AndroidJUnit4::class)
class PushSettingsFragmentTest {
    private lateinit var api: ELApiStandIn

    /**
     * Stops the server and resets the app after each test. api is lateinit, so a test that never
     * reached openPushSettings fails here.
     */
    @After
    fun tearDown() = api.stop().also { freshApp() }

    /** The stand-in device lets this app change all but "ucm". */
    private fun openPushSettings(): DeviceSettingsActivity {
        api = standInWithDevice()
        // The switches show the third arguments, in order true, false, true, true. ucm, with false
        // as its second argument, is the setting the doc above names as not changeable by this
        // app.
        api.pushSettings["HW1"] = listOf(PushSetting("cidt", true, true), PushSetting("zint", true, false),
            PushSetting("ucm", false, true), PushSetting("statesChanges", true, true))
        return openSettings().apply {
            findViewById<android.view.View>(R.id.settingsNotificationTV).performClick()
            idleUntil { nav().currentDestination?.id == R.id.nav_push_settings }
            idleUntilAnswered()
            // Four children means every setting has a bound row before the tests index rows 0 to
            // 3.
            idleUntil { findViewById<RecyclerView>(R.id.pushSettingsRecyclerView).childCount == 4 }
        }
    }

    /**
     * Child i is taken as setting i, in the order the server returned them.
     */
    private fun DeviceSettingsActivity.row(i: Int) = findViewById<RecyclerView>(R.id.pushSettingsRecyclerView).getChildAt(i)
    private fun DeviceSettingsActivity.switch(i: Int) = row(i).findViewById<SwitchCompat>(R.id.pushSettingsSwitch)
    private fun DeviceSettingsActivity.save() {
        findViewById<Button>(R.id.pushSettingsSaveButton).performClick()
        idleUntilAnswered()
    }

    @Test
    fun settingsAreShownAsSwitchesAndTheChangedOnesSaved() {
        val activity = openPushSettings()
        // The title is the device name "Garage" stored by standInWithDevice.
        assertEquals("Garage", activity.findViewById<TextView>(R.id.notificationFilterTitle).text.toString())
        assertEquals(listOf(R.string.cidt, R.string.zint, R.string.ucm, R.string.statesChanges).map { app.getString(it) },
            (0..3).map { activity.row(it).findViewById<TextView>(R.id.pushSettingsTitle).text.toString() })
        assertEquals(listOf(true, false, true, true), (0..3).map { activity.switch(it).isChecked })

        // Flipping the first two switches turns cidt from true to false and zint from false to
        // true. Only these two are expected to change on the server.
        activity.switch(0).performClick()
        activity.switch(1).performClick()
        activity.save()
        assertEquals(listOf(false, true, true, true), api.pushSettings["HW1"]!!.map { it.value })
        // After a successful save, the screen goes back to device settings.
        idleUntil { activity.nav().currentDestination?.id == R.id.nav_device_settings }
    }

    @Test
    fun aRefusedChangeShowsItsErrorAndStays() {
        val activity = openPushSettings()
        // Switch 2 is ucm, which the server does not let this app change.
        activity.switch(2).performClick()
        activity.save()
        // The refusal shows the devicePermission string, leaves ucm true on the server and keeps
        // the push settings screen open.
        assertEquals(app.getString(R.string.devicePermission), latestToast())
        assertEquals(true, api.pushSettings["HW1"]!![2].value)
        assertEquals(R.id.nav_push_settings, activity.nav().currentDestination?.id)
    }

    @Test
    fun saveWithNoNetworkSendsNothingAndLeavesTheScreenUsable() {
        val activity = openPushSettings()
        activity.switch(0).performClick()
        // The switch change is made before noNetwork, so the save finds a change to send but no
        // connection.
        noNetwork()
        activity.save()
        assertEquals(app.getString(R.string.no_network_available), latestToast())
        assertEquals(true, api.pushSettings["HW1"]!![0].value)
        // The most recent dialog must no longer be showing, so nothing is left covering the
        // screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun aRecycledRowLeavesTheSettingItShowedBefore() {
        val activity = openPushSettings()
        val list = activity.findViewById<RecyclerView>(R.id.pushSettingsRecyclerView)
        (list.adapter as PushSettingsAdapter).onBindViewHolder(list.findViewHolderForAdapterPosition(0) as PushSettingsAdapter.PushSettingsViewHolder, 1)
        activity.save()
        assertEquals(true, api.pushSettings["HW1"]!![0].value)
    }
}
