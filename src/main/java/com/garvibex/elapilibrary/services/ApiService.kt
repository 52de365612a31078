package com.garvibex.elapilibrary.services

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.garvibex.elapilibrary.enums.ApiCommand
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Sends the JSON requests of ELApiService over HTTP.
 *
 * Every request is a POST of a JSON object; the reply is parsed as a JSON object and handed to the
 * callback on the main thread. On failure the callback gets an error object whose "errorCode" is
 * the HTTP status, or NO_CONNECTION when no HTTP status was received at all (no network, refused
 * connection, timeout). A request cancelled through its tag never calls back.
 */
class ApiService {

    companion object {
        private const val TAG = "ApiService"

        /** errorCode of a request that got no HTTP status at all. */
        const val NO_CONNECTION = -1

        /** Same as the 25 s timeout timer of ELApiService. */
        private const val TIMEOUT_MILLIS = 25000

        private val executor: ExecutorService = Executors.newCachedThreadPool()
        private val mainHandler = Handler(Looper.getMainLooper())

        /** Requests that are running, by tag. */
        private val runningRequests = ConcurrentHashMap<String, MutableSet<Request>>()

        /**
         * The tags that ELApiService cancels its requests by, told apart by the request's "cmd"
         * (the push token registration has no "cmd").
         */
        private val tagsByCommand = mapOf(
            ApiCommand.ADD_APP_ID.stringKey to "REGIST_DEVICE",
            ApiCommand.DELETE_APPID.stringKey to "DELETE_DEVICE",
            ApiCommand.FIRE_CUSTOM_EVENT.stringKey to "FIRE_USER_EVENT",
            ApiCommand.MODIFY_SETTINGS.stringKey to "MODIFY_PUSH_SETTINGS",
            ApiCommand.GET_SETTINGS.stringKey to "GET_PUSH_SETTINGS",
            ApiCommand.GET_STATES.stringKey to "GET_STATUSES",
            ApiCommand.STOP_STATES.stringKey to "UNSUBSCRIBE_STATUS_PUSH"
        )

        /**
         * POSTs json to url on a background thread. completionHandler runs on the main thread with
         * the parsed reply, or with an error object ({"errorCode": status, "message": text}). For
         * an HTTP error status the body is passed as response too when it is a JSON object.
         *
         * @param context Not needed by HttpURLConnection; kept so the calls do not depend on the
         * transport.
         * @param tag Name for cancelRequestByTag; by default taken from the request's "cmd".
         */
        @Suppress("UNUSED_PARAMETER")
        fun post(
            context: Context,
            url: String,
            json: JSONObject,
            tag: String = tagFor(json),
            completionHandler: (JSONObject?, JSONObject?) -> Unit
        ) {
            val request = Request(tag, completionHandler)
            runningRequests.getOrPut(tag) {
                Collections.newSetFromMap(ConcurrentHashMap<Request, Boolean>())
            }.add(request)

            executor.execute {
                var response: JSONObject? = null
                var error: JSONObject? = null
                try {
                    val connection = URL(url).openConnection() as HttpURLConnection
                    request.connection = connection
                    connection.requestMethod = "POST"
                    connection.connectTimeout = TIMEOUT_MILLIS
                    connection.readTimeout = TIMEOUT_MILLIS
                    connection.doOutput = true
                    connection.useCaches = false
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.setRequestProperty("Accept", "application/json")

                    val body = json.toString().toByteArray(Charsets.UTF_8)
                    connection.setFixedLengthStreamingMode(body.size)
                    connection.outputStream.use { it.write(body) }

                    val status = connection.responseCode
                    val text = readBody(
                        if (status in 200..299) connection.inputStream else connection.errorStream
                    )
                    connection.disconnect()

                    if (status in 200..299) {
                        try {
                            response = JSONObject(text)
                        } catch (e: JSONException) {
                            // Answered, but not with JSON.
                            error = createError(status, e.message)
                        }
                    } else {
                        response = try {
                            JSONObject(text)
                        } catch (e: JSONException) {
                            null
                        }
                        error = createError(status, text.ifEmpty { connection.responseMessage })
                    }
                } catch (e: IOException) {
                    if (!request.cancelled) {
                        Log.e(TAG, "request failed: $url", e)
                    }
                    error = createError(NO_CONNECTION, e.message)
                } catch (e: RuntimeException) {
                    // A malformed URL or a refused socket (SecurityException) on some platforms
                    Log.e(TAG, "request failed: $url", e)
                    error = createError(NO_CONNECTION, e.message)
                }

                mainHandler.post {
                    // Removed here, on the main thread, so a cancel either happens before this
                    // check or finds the request already delivered.
                    runningRequests[tag]?.remove(request)
                    if (!request.cancelled) {
                        request.completionHandler(response, error)
                    }
                }
            }
        }

        /**
         * Cancels every running request posted with this tag: their callbacks are not called and
         * their connections are closed.
         */
        @Suppress("UNUSED_PARAMETER")
        fun cancelRequestByTag(context: Context, tag: String) {
            val requests = runningRequests.remove(tag) ?: return
            for (request in requests) {
                request.cancelled = true
                val connection = request.connection
                if (connection != null) {
                    // disconnect() can block on the socket, so it is not done on the main thread.
                    executor.execute { connection.disconnect() }
                }
            }
        }

        private fun tagFor(json: JSONObject): String {
            val command = json.optString("cmd", "")
            if (command.isEmpty()) {
                return "PUSH_TOKEN_REGISTRATION"
            }
            return tagsByCommand[command] ?: command
        }

        private fun createError(errorCode: Int, message: String?): JSONObject {
            return JSONObject().apply {
                put("errorCode", errorCode)
                put("message", message ?: "")
            }
        }

        private fun readBody(stream: InputStream?): String {
            stream ?: return ""
            return stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        }
    }

    private class Request(
        val tag: String,
        val completionHandler: (JSONObject?, JSONObject?) -> Unit
    ) {
        @Volatile
        var cancelled = false

        @Volatile
        var connection: HttpURLConnection? = null
    }
}
