// Stand-in for the ecoLINE web API: the server that commands the alarm and gate devices is not
// rebuilt here. This is a plain HTTP server on 127.0.0.1 (the JDK's own server classes) that
// answers POST <base>/register and <base>/command with the JSON bodies ELApiService sends, in the
// reply shape ELApiService reads, from what it was told before and keeps in memory.
// Run alone: mvn -B -q compile exec:java -Dexec.mainClass=elapistandin.ELApiStandIn [-Dexec.args=PORT]
package elapistandin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class ELApiStandIn(port: Int = 0) {

    class Registration(val hwId: String, val appId: String, val hwName: String, val userName: String, val pwdHash: String)

    class PushSetting(val name: String, val enabled: Boolean, var value: Boolean)

    /** Registrations by hwId, then by appId. */
    val registrations = ConcurrentHashMap<String, ConcurrentHashMap<String, Registration>>()
    /** Device password (its AES hash, upper case) by hwId: set by the first registration and by a new PIN. */
    val pins = ConcurrentHashMap<String, String>()
    /** Armed state by hwId, answered as the "sarm" value "3" (armed; Contact ID 3, closing) or "1" (disarmed; 1, opening). */
    val armed = ConcurrentHashMap<String, Boolean>()
    val pushSettings = ConcurrentHashMap<String, List<PushSetting>>()
    /** Push token by appId. */
    val pushTokens = ConcurrentHashMap<String, String>()
    /** appIds that asked for states and have not stopped them. */
    val stateSubscribers: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** The "Version" header of every reply; null leaves it out. */
    @Volatile var version: String? = "1.0"
    /** Other headers added to every reply (e.g. the firmware versions). */
    val extraHeaders = ConcurrentHashMap<String, String>()

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}$BASE"

    init {
        server.createContext("$BASE/register") { reply(it) { body -> register(body) } }
        server.createContext("$BASE/command") { reply(it) { body -> command(body) } }
    }

    fun start(): ELApiStandIn = apply { server.start() }

    fun stop() = server.stop(0)

    private fun reply(exchange: HttpExchange, handle: (JsonObject) -> JsonObject) {
        val (status, answer) = try {
            if (exchange.requestMethod != "POST") 405 to null
            else 200 to handle(JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject)
        } catch (e: Exception) {
            400 to null
        }
        val bytes = answer?.let { data ->
            JsonObject().apply {
                add("headers", JsonObject().apply {
                    version?.let { addProperty("Version", it) }
                    extraHeaders.forEach { (k, v) -> addProperty(k, v) }
                })
                add("data", data)
            }.toString().toByteArray()
        } ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun register(body: JsonObject): JsonObject {
        val appId = body.text("appId") ?: return errors("dataMissing")
        pushTokens[appId] = body.text("pushToken") ?: return errors("dataMissing")
        return errors()
    }

    private fun command(body: JsonObject): JsonObject {
        val appId = body.text("appId") ?: return errors("dataMissing")
        val hwId = body.text("hwId")
        return when (body.text("cmd")) {
            "addAppid" -> addAppid(body, appId, hwId ?: return errors("dataMissing"))
            "deleteAppid" -> {
                registrations[hwId]?.remove(appId) ?: return errors("unableToLocateDevice")
                errors()
            }
            "fireCustomEvent" -> {
                if (!registered(hwId, appId)) return errors("unableToLocateDevice")
                armed[hwId!!] = !(armed[hwId] ?: false)
                errors()
            }
            "getStates" -> getStates(body, appId)
            "stopStates" -> {
                stateSubscribers.remove(appId)
                errors()
            }
            "getSettings" -> {
                if (!registered(hwId, appId)) return errors("unableToLocateDevice")
                errors().apply {
                    add("pushSettings", JsonArray().apply {
                        pushSettings[hwId]!!.forEach { s ->
                            add(JsonObject().apply {
                                addProperty("name", s.name)
                                addProperty("enabled", s.enabled)
                                addProperty("value", s.value)
                            })
                        }
                    })
                }
            }
            "modifySettings" -> modifySettings(body, appId, hwId)
            else -> errors("unknown")
        }
    }

    private fun addAppid(body: JsonObject, appId: String, hwId: String): JsonObject {
        val pwdHash = body.text("pwdHash") ?: return errors("dataMissing")
        val known = pins[hwId]
        if (known != null && !known.equals(pwdHash, ignoreCase = true)) return errors("deviceWrongPassword")
        pins[hwId] = pwdHash.uppercase()
        registrations.getOrPut(hwId) { ConcurrentHashMap() }[appId] =
            Registration(hwId, appId, body.text("hwName") ?: "", body.text("userName") ?: "", pwdHash)
        armed.putIfAbsent(hwId, false)
        pushSettings.putIfAbsent(hwId, PUSH_SETTING_NAMES.map { PushSetting(it, true, true) })
        return errors()
    }

    private fun getStates(body: JsonObject, appId: String): JsonObject {
        stateSubscribers.add(appId)
        val states = JsonArray()
        body.getAsJsonArray("hwIds")?.forEach { id ->
            val hwId = id.asString
            states.add(JsonObject().apply {
                addProperty("hwId", hwId)
                if (registered(hwId, appId)) {
                    add("sarm", JsonArray().apply {
                        add(JsonObject().apply {
                            addProperty("index", 0)
                            addProperty("value", if (armed[hwId] == true) "3" else "1")
                        })
                    })
                    add("error", JsonArray())
                } else {
                    add("error", errors("unableToLocateDevice").getAsJsonArray("error"))
                }
            })
        }
        return errors().apply { add("states", states) }
    }

    private fun modifySettings(body: JsonObject, appId: String, hwId: String?): JsonObject {
        if (!registered(hwId, appId)) return errors("unableToLocateDevice")
        val settings = pushSettings[hwId]!!
        val changes = body.getAsJsonArray("pushSettings")?.map { it.asJsonObject } ?: emptyList()
        for (change in changes) {
            val setting = settings.firstOrNull { it.name == change.text("name") } ?: return errors("invalidSettingsKey")
            if (!setting.enabled) return errors("devicePermission")
            val value = change.get("value")
            if (value == null || !value.isJsonPrimitive || !value.asJsonPrimitive.isBoolean) return errors("invalidSettingsVal")
        }
        changes.forEach { change -> settings.first { it.name == change.text("name") }.value = change.get("value").asBoolean }
        body.text("newPin")?.let { pins[hwId!!] = it.uppercase() }
        return errors()
    }

    private fun registered(hwId: String?, appId: String) = hwId != null && registrations[hwId]?.containsKey(appId) == true

    private fun JsonObject.text(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

    private fun errors(vararg codes: String) = JsonObject().apply {
        add("error", JsonArray().apply {
            codes.forEach { code ->
                add(JsonObject().apply {
                    addProperty("code", code)
                    addProperty("message", code)
                })
            }
        })
    }

    companion object {
        const val BASE = "/ecoline/v1"
        /** A new device's push settings: one per notification type the app knows. */
        val PUSH_SETTING_NAMES = listOf("cidt", "zint", "ucm", "smsf", "statesChanges")

        @JvmStatic
        fun main(args: Array<String>) {
            val standIn = ELApiStandIn(args.firstOrNull()?.toInt() ?: 2030).start()
            println("ecoLINE API stand-in on ${standIn.url} (the system property elapi.url points the app at it)")
        }
    }
}
