/*
 * Checks ELApiService against an ELApiStandIn server started fresh for each test, whose URL
 * reaches the app through the elapi.url system property. The service answers through completion
 * handlers, so await pumps the main looper until the handler has run and returns what it got, and
 * broadcasts collects the local broadcasts the service sends. Tests then compare those results
 * with what the server object recorded: registrations, push tokens, pins and subscribers. A few
 * tests call response parsing and HashUtils directly, with no request.
 */
package com.garvibex.elapilibrary

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garvibex.elapilibrary.extensions.encodeToAES128
import com.garvibex.elapilibrary.models.ELAuthenticationCredentials
import com.garvibex.elapilibrary.models.ELDeviceUser
import com.garvibex.elapilibrary.models.ELError
import com.garvibex.elapilibrary.models.ELPushSetting
import com.garvibex.elapilibrary.models.ELStatus
import com.garvibex.elapilibrary.services.ELApiService
import com.garvibex.elapilibrary.utils.HashUtils
import elapistandin.ELApiStandIn
import hu.garvibex.ecoline.idleUntil
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ELApiServiceTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var api: ELApiStandIn
    private val credentials = ELAuthenticationCredentials("AA:BB:CC:DD:EE:FF", "app-1", "Pixel 7")

    @Before
    fun start() {
        api = ELApiStandIn().start()
        // The property is set before init, and two tests rewrite it mid-test and expect the next
        // request to go to the new address.
        System.setProperty("elapi.url", api.url)
        ELApiService.init(context)
    }

    @After
    fun stop() = api.stop()

    /** Runs [call] and waits until its completion handler has been called; returns what it got. */
    private fun <T> await(call: ((T) -> Unit) -> Unit): T {
        // Wrapped in Result because T may itself be nullable (a null error list means success), so
        // a bare T? could not tell a handler called with null from one not yet called.
        var result: Result<T>? = null
        call { result = Result.success(it) }
        // The handler can arrive as a post to the main thread, so the looper is pumped until it
        // has run; idleUntil fails after its default 5000 ms.
        idleUntil { result != null }
        return result!!.getOrThrow()
    }

    private fun register(password: String = "1234") = await<ArrayList<ELError>?> {
        ELApiService.registerDevice(credentials, ELDeviceUser("admin", password), it)
    }

    /**
     * The receiver adds every intent with one of the given actions to the returned list, which
     * grows only as the main looper runs, so size checks come after an await or idleUntil.
     */
    private fun broadcasts(vararg actions: String): List<Intent> {
        val got = mutableListOf<Intent>()
        val filter = IntentFilter().apply { actions.forEach { addAction(it) } }
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) { got.add(intent) }
        }, filter)
        return got
    }

    @Test
    fun pushTokenRegistrationIsHeldByTheServer() {
        assertNull(await<ArrayList<ELError>?> { ELApiService.pushTokenRegistration("token-1", "app-1", it) })
        assertEquals("token-1", api.pushTokens["app-1"])
    }

    @Test
    fun registerThenDeleteDevice() {
        assertNull(register())
        val registration = api.registrations[credentials.hardwareId]!![credentials.appId]!!
        assertEquals("admin", registration.userName)
        assertEquals("1234".encodeToAES128(), registration.pwdHash)
        // Registering the same credentials again with another password is refused, and the first
        // error carries deviceWrongPassword.
        assertEquals("deviceWrongPassword", register("9999")!![0].code)

        assertNull(await<ArrayList<ELError>?> { ELApiService.deleteDevice(credentials, it) })
        // Deleting removes only this app's entry; the map for the hardware id stays.
        assertFalse(api.registrations[credentials.hardwareId]!!.containsKey(credentials.appId))
    }

    @Test
    fun fireUserEventAndGetStatuses() {
        register()
        assertNull(await<ArrayList<ELError>?> { ELApiService.fireUserEvent(credentials, it) })
        assertEquals(true, api.armed[credentials.hardwareId])

        var statuses: ArrayList<ELStatus>? = null
        await<Unit> { done -> ELApiService.getStatuses(credentials, arrayListOf(credentials.hardwareId)) { s, _ -> statuses = s; done(Unit) } }
        assertEquals(credentials.hardwareId, statuses!![0].hardwareId)
        assertEquals(false, statuses!![0].isArmed!![0].value) // "3", the armed state as the app reads it
        assertTrue(statuses!![0].errros!!.isEmpty())
        // After these calls the app is among the server's state subscribers, and
        // unsubscribeStatusPush below removes it.
        assertTrue(api.stateSubscribers.contains(credentials.appId))

        assertNull(await<ArrayList<ELError>?> { ELApiService.unsubscribeStatusPush(credentials, it) })
        assertFalse(api.stateSubscribers.contains(credentials.appId))
    }

    @Test
    fun getAndModifyPushSettingsAndPin() {
        register()
        var settings: ArrayList<ELPushSetting>? = null
        await<Unit> { done -> ELApiService.getPushSettings(credentials) { s, _ -> settings = s; done(Unit) } }
        assertEquals(ELApiStandIn.PUSH_SETTING_NAMES, settings!!.map { it.name })

        // The third argument is the value sent; afterwards the server holds false for zint.
        val change = arrayListOf(ELPushSetting("zint", true, false))
        assertNull(await<ArrayList<ELError>?> { ELApiService.modifyPushSettings(credentials, change, null, it) })
        assertEquals(false, api.pushSettings[credentials.hardwareId]!!.first { it.name == "zint" }.value)

        // A null settings list with a PIN sends the PIN alone; the server keeps its encoded form
        // in upper case.
        assertNull(await<ArrayList<ELError>?> { ELApiService.modifyPushSettings(credentials, null, "5678", it) })
        assertEquals("5678".encodeToAES128().uppercase(), api.pins[credentials.hardwareId])
    }

    @Test
    fun errorArrayOfTheReplyComesBackAsErrors() {
        // No device was registered, so the reply's error array comes back as ELError codes.
        val errors = await<ArrayList<ELError>?> { ELApiService.fireUserEvent(credentials, it) }
        assertEquals(listOf("unableToLocateDevice"), errors!!.map { it.code })
    }

    @Test
    fun versionHeaderRules() {
        val sent = broadcasts("NEW_API")
        api.version = null
        assertEquals("versionMissing", register()!![0].code)

        api.version = "2.0"
        assertNull(register())
        // Only the reply carrying version 2.0 sent NEW_API; the one without a version sent none.
        assertEquals(1, sent.size)
    }

    @Test
    fun notFoundMeansDeprecatedVersionAndNoAnswerAnError() {
        val sent = broadcasts("BAD_VERSION")
        // The test expects this path to be answered as not found, which the service reports as
        // versionDeprecated along with a BAD_VERSION broadcast.
        System.setProperty("elapi.url", api.url + "/old")
        assertEquals("versionDeprecated", register()!![0].code)
        idleUntil { sent.size == 1 }
        // ServerSocket(0) takes a free port and closes it at once, so nothing answers there, and
        // the failed request comes back as serializationError.
        System.setProperty("elapi.url", "http://127.0.0.1:${java.net.ServerSocket(0).use { it.localPort }}/v1")
        assertEquals("serializationError", register()!![0].code)
    }

    @Test
    fun pushSettingWithoutValueIsKept() {
        val data = JSONObject().put("pushSettings", org.json.JSONArray().put(JSONObject().put("name", "zint").put("enabled", true)))
        // A setting with no value key still parses, with a null value.
        assertNull(ELPushSetting.createFromResponse(data)!!.single().value)
    }

    @Test
    fun firmwareStatusIsBroadcastWithHwIdAndVersions() {
        val sent = broadcasts("FIRMWARE_STATUS")
        val headers = JSONObject().put("Version", "1.0").put("Maximum-version", "3.0")
            .put("Minimum-version", "1.0").put("Firmware-version", "2.1")
        val response = JSONObject().put("headers", headers).put("data", JSONObject().put("error", org.json.JSONArray()))
        // An empty error array gives no errors, and the version headers go out as a
        // FIRMWARE_STATUS broadcast tied to the hardware id passed in.
        assertNull(ELApiService.responseValidation("hw-1", response, null))
        idleUntil { sent.size == 1 }
        val data = JSONObject(sent.single().getStringExtra("DATA_KEY")!!)
        assertEquals("hw-1", data.getString("hwId"))
        assertEquals(listOf("3.0", "1.0", "2.1"), listOf("maxVersion", "minVersion", "currentVersion").map { data.getString(it) })
    }

    @Test
    fun encryptedTextDecryptsWithTheSameSeed() = with(HashUtils) {
        assertEquals("admin:1234", "admin:1234".encrypt("seed").decrypt("seed"))
    }
}
