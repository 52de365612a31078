/*
 * Sends the library's device, push and status commands to the API as JSON posts and turns each
 * reply into a list of errors, or into parsed settings or statuses. Every public request builds
 * its parameters, posts them with the stored context, and routes the reply through
 * responseValidation, which also broadcasts deprecation, new-API and firmware notices over
 * LocalBroadcastManager. A 25000 timer is started after each post, and its callback cancels
 * requests by a per-method tag. init must run before any request, because every post, broadcast
 * and cancel dereferences the shared context with !!.
 */
package com.garvibex.elapilibrary.services

import android.content.Context
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garvibex.elapilibrary.enums.ApiCommand
import com.garvibex.elapilibrary.enums.ELErrorCode
import com.garvibex.elapilibrary.extensions.encodeToAES128
import com.garvibex.elapilibrary.helpers.ELApiUrl
import com.garvibex.elapilibrary.helpers.TimerHelper
import com.garvibex.elapilibrary.helpers.interfaces.TimeoutTimerInterface
import com.garvibex.elapilibrary.managers.BroadcastReceiverDataManager
import com.garvibex.elapilibrary.models.ELAuthenticationCredentials
import com.garvibex.elapilibrary.models.ELDeviceUser
import com.garvibex.elapilibrary.models.ELError
import com.garvibex.elapilibrary.models.ELPushSetting
import com.garvibex.elapilibrary.models.ELResponseHeader
import com.garvibex.elapilibrary.models.ELStatus
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

class ELApiService {
    companion object {
        /**
         * Shared by every request and broadcast in the companion; it stays null until init is
         * called, and any use before then throws a NullPointerException.
         */
        internal var context: Context? = null

        /**
         * Must be called before any other method here; a later call replaces the stored context
         * for all following requests.
         */
        fun init(context: Context) {
            ELApiService.context = context
        }

        /**
         * Registers a push token for the app and reports null on success or the error list from
         * responseValidation; unlike the other requests it carries no cmd key and posts to the
         * register endpoint.
         */
        fun pushTokenRegistration(pushToken: String, appId: String, completionHandler: (ArrayList<ELError>?) -> Unit) {
            val params = JSONObject().apply {
                put("appId", appId)
                put("OS", "android")
                put("appName", "EcoLine")
                put("pushToken", pushToken)
            }

            ApiService.post(
                context!!,
                ELApiUrl.createURLWithRequests(ApiCommand.REGISTER_ENDPOINT.stringKey),
                params) {
                    response, error ->
                if (response != null && response.has("data") && response.has("headers")) {
                    // hwId is passed as null, so responseValidation skips the firmware broadcast
                    // for this request.
                    val errors = ELApiService.responseValidation(null, response, error)
                    // A non-null but empty list is treated as success, so the handler only ever
                    // receives null or a non-empty list on this path.
                    if (errors != null && errors.count() > 0) {
                        completionHandler(errors)
                    } else {
                        completionHandler(null)
                    }
                } else {
                    // No reply to read: a 404, a failed connection or a reply without data or headers.
                    completionHandler(ELApiService.responseValidation(null, null, error))
                }
            }

            // The timer is started right after the post is queued, so the cancel in its callback
            // targets whatever request still carries this tag when it fires.
            TimerHelper.timerForTimeout(25000, object: TimeoutTimerInterface {
                override fun timeout() {
                    Log.e("timeout", "timeout PUSH_TOKEN_REGISTRATION")
                    ApiService.cancelRequestByTag(this@Companion.context!!, "PUSH_TOKEN_REGISTRATION")
                }
            }).start()
        }

        /**
         * Links this app to a device and user through the command endpoint; the handler gets null
         * on success or the errors that responseValidation found.
         */
        fun registerDevice(credentials: ELAuthenticationCredentials,
                           user: ELDeviceUser,
                           completionHandler: (ArrayList<ELError>?) -> Unit) {
            val addAppIdParams = JSONObject().apply {
                put("cmd", ApiCommand.ADD_APP_ID.stringKey)
                put("hwId", credentials.hardwareId)
                put("appId", credentials.appId)
                put("hwName", credentials.phoneModelName)
                put("userName", user.name)
                // The password is sent only in the form returned by encodeToAES128, under the
                // pwdHash key.
                put("pwdHash", user.password.encodeToAES128())
            }

            ApiService.post(
                context!!,
                ELApiUrl.createURLWithRequests(ApiCommand.COMMAND_ENDPOINT.stringKey),
                addAppIdParams) {
                    response, error ->
                if (response != null && response.has("data") && response.has("headers")) {
                    val errors = ELApiService.responseValidation(null, response, error)
                    if (errors != null && errors.count() > 0) {
                        completionHandler(errors)
                    } else {
                        completionHandler(null)
                    }
                } else {
                    completionHandler(ELApiService.responseValidation(null, null, error))
                }
            }

            TimerHelper.timerForTimeout(25000, object: TimeoutTimerInterface {
                override fun timeout() {
                    Log.e("timeout", "timeout PUSH_TOKEN_REGISTRATION")
                    // The tag differs from the log text above it; cancelling relies only on this
                    // tag.
                    ApiService.cancelRequestByTag(this@Companion.context!!, "REGIST_DEVICE")
                }
            }).start()
        }

        /**
         * Removes this app from the device through the command endpoint, identified by appId, hwId
         * and hwName, with the same success and error rules as registerDevice.
         */
        fun deleteDevice(credentials: ELAuthenticationCredentials, completionHandler: (ArrayList<ELError>?) -> Unit) {
            val deleteAppParams = JSONObject().apply {
                put("cmd", ApiCommand.DELETE_APPID.stringKey)
                put("appId", credentials.appId)
                put("hwId", credentials.hardwareId)
                put("hwName", credentials.phoneModelName)
            }

            ApiService.post(
                context!!,
                ELApiUrl.createURLWithRequests(ApiCommand.COMMAND_ENDPOINT.stringKey),
                deleteAppParams) {
                response, error ->
                if (response != null && response.has("data") && response.has("headers")) {
                    val errors = ELApiService.responseValidation(null, response, error)
                    if (errors != null && errors.count() > 0) {
                        completionHandler(errors)
                    } else {
                        completionHandler(null)
                    }
                } else {
                    completionHandler(ELApiService.responseValidation(null, null, error))
                }
            }

            TimerHelper.timerForTimeout(25000, object: TimeoutTimerInterface {
                override fun timeout() {
                    Log.e("timeout", "timeout PUSH_TOKEN_REGISTRATION")
                    ApiService.cancelRequestByTag(this@Companion.context!!, "DELETE_DEVICE")
                }
            }).start()
        }

        /**
         * Sends a custom-event command for this device; no event payload is added beyond the
         * identifying fields, and the reply is handled as in the other error-only requests.
         */
        fun fireUserEvent(credentials: ELAuthenticationCredentials, completionHandler: (ArrayList<ELError>?) -> Unit) {
            val userEventsParams = JSONObject().apply {
                put("cmd", ApiCommand.FIRE_CUSTOM_EVENT.stringKey)
                put("hwId", credentials.hardwareId)
                put("appId", credentials.appId)
                put("hwName", credentials.phoneModelName)
            }

            ApiService.post(
                context!!,
                ELApiUrl.createURLWithRequests(ApiCommand.COMMAND_ENDPOINT.stringKey),
                userEventsParams) {
                    response, error ->
                if (response != null && response.has("data") && response.has("headers")) {
                    val errors = ELApiService.responseValidation(null, response, error)
                    if (errors != null && errors.count() > 0) {
                        completionHandler(errors)
                    } else {
                        completionHandler(null)
                    }
                } else {
                    completionHandler(ELApiService.responseValidation(null, null, error))
                }
            }

            TimerHelper.timerForTimeout(25000, object: TimeoutTimerInterface {
                override fun timeout() {
                    Log.e("timeout", "timeout PUSH_TOKEN_REGISTRATION")
                    ApiService.cancelRequestByTag(this@Companion.context!!, "FIRE_USER_EVENT")
                }
            }).start()
        }

        /**
         * Changes push settings and, optionally, the device PIN in one command; each optional
         * argument only adds its key when present, so a call with both left null sends only the
         * identifying fields.
         */
        fun modifyPushSettings(
            credentials: ELAuthenticationCredentials,
            pushSettings: ArrayList<ELPushSetting>? = null,
            newPassword: String? = null,
            completionHandler: (ArrayList<ELError>?) -> Unit
        ) {
            val modifyPushParams = JSONObject().apply {
                put("cmd", ApiCommand.MODIFY_SETTINGS.stringKey)
                put("hwId", credentials.hardwareId)
                put("appId", credentials.appId)
                put("hwName", credentials.phoneModelName)
                if (newPassword != null) {
                    // The encoded value is uppercased; if encodeToAES128 returns null, org.json's
                    // put with a null value removes the key, so no newPin is sent.
                    put("newPin",  newPassword.encodeToAES128()?.uppercase(Locale.getDefault()))
                }
            }

            val pushSettingsArray = JSONArray()
            pushSettings?.let {
                // An empty list is treated like null: the pushSettings key is left out instead of
                // sending an empty array.
                if (pushSettings.count() > 0) {
                    for (push in pushSettings) {
                        val pushElement = JSONObject()
                        // Each setting becomes one object, e.g. name "alarm" and value "1" gives
                        // {"name":"alarm","value":"1"} in the array.
                        pushElement.put("name", push.name)
                        pushElement.put("value", push.value)
                        pushSettingsArray.put(pushElement)
                    }
                    modifyPushParams.put("pushSettings", pushSettingsArray)
                }
            }

            ApiService.post(
                context!!,
                ELApiUrl.createURLWithRequests(ApiCommand.COMMAND_ENDPOINT.stringKey),
                modifyPushParams) {
                    response, error ->
                if (response != null && response.has("data") && response.has("headers")) {
                    val errors = ELApiService.responseValidation(null, response, error)
                    if (errors != null && errors.count() > 0) {
                        completionHandler(errors)
                    } else {
                        completionHandler(null)
                    }
                } else {
                    completionHandler(ELApiService.responseValidation(null, null, error))
                }
            }

            TimerHelper.timerForTimeout(25000, object: TimeoutTimerInterface {
                override fun timeout() {
                    Log.e("timeout", "timeout PUSH_TOKEN_REGISTRATION")
                    ApiService.cancelRequestByTag(this@Companion.context!!, "MODIFY_PUSH_SETTINGS")
                }
            }).start()
        }

        /**
         * Reads the push settings for the device; the handler gets exactly one non-null argument,
         * either the parsed settings or the errors.
         */
        fun getPushSettings(
            credentials: ELAuthenticationCredentials,
            completionHandler: (ArrayList<ELPushSetting>?, ArrayList<ELError>?) -> Unit
        ) {
            val pushSettingsParams = JSONObject().apply {
                put("cmd", ApiCommand.GET_SETTINGS.stringKey)
                put("hwId", credentials.hardwareId)
                put("appId", credentials.appId)
                put("hwName", credentials.phoneModelName)
            }

            Log.e("get settings param->", pushSettingsParams.toString())

            ApiService.post(
                context!!,
                ELApiUrl.createURLWithRequests(ApiCommand.COMMAND_ENDPOINT.stringKey),
                pushSettingsParams) {
                    response, error ->

                Log.e("get settings response->", response.toString())

                if (response != null && response.has("data") && response.has("headers")) {
                    val errors = ELApiService.responseValidation(null, response, error)
                    if (errors != null && errors.count() > 0) {
                        completionHandler(null, errors)
                    } else {
                        // Only reached after the has("data") check, so getJSONObject here does not
                        // throw for a missing key; parsing of the data object is left to
                        // ELPushSetting.
                        completionHandler(ELPushSetting.createFromResponse(response.getJSONObject("data")), null)
                    }
                } else {
                    completionHandler(null, ELApiService.responseValidation(null, null, error))
                }
            }

            TimerHelper.timerForTimeout(25000, object: TimeoutTimerInterface {
                override fun timeout() {
                    Log.e("timeout", "timeout PUSH_TOKEN_REGISTRATION")
                    ApiService.cancelRequestByTag(this@Companion.context!!, "GET_PUSH_SETTINGS")
                }
            }).start()
        }

        /**
         * Requests the states of several devices in one command; the device ids go in the hwIds
         * array instead of a single hwId field.
         */
        fun getStatuses(
            credentials: ELAuthenticationCredentials,
            hardwareIds: ArrayList<String>,
            completionHandler: (ArrayList<ELStatus>?, ArrayList<ELError>?) -> Unit) {
            val statusesParams = JSONObject().apply {
                put("cmd", ApiCommand.GET_STATES.stringKey)
                put("appId", credentials.appId)
                put("hwName", credentials.phoneModelName)
            }

            val hwIdsArray = JSONArray()
            for(hwId in hardwareIds) {
                hwIdsArray.put(hwId)
            }
            // Both branches put an array, so hwIds is always present; an empty list of ids sends
            // [] rather than omitting the key.
            if (hwIdsArray.length() > 0) {
                statusesParams.put("hwIds", hwIdsArray)
            } else {
                statusesParams.put("hwIds", JSONArray())
            }

            ApiService.post(
                context!!,
                ELApiUrl.createURLWithRequests(ApiCommand.COMMAND_ENDPOINT.stringKey),
                statusesParams) {
                    response, error ->
                Log.e("response:", response.toString())
                if (response != null && response.has("data") && response.has("headers")) {
                    val errors = ELApiService.responseValidation(null, response, error)
                    if (errors != null && errors.count() > 0) {
                        completionHandler(null, errors)
                    } else {
                        // On success the data object is parsed into statuses; errors and statuses
                        // are never both passed as non-null here.
                        completionHandler(ELStatus.createFromResponse(response.getJSONObject("data")), null)
                    }
                } else {
                    completionHandler(null, ELApiService.responseValidation(null, null, error))
                }
            }

            TimerHelper.timerForTimeout(25000, object: TimeoutTimerInterface {
                override fun timeout() {
                    Log.e("timeout", "timeout PUSH_TOKEN_REGISTRATION")
                    ApiService.cancelRequestByTag(this@Companion.context!!, "GET_STATUSES")
                }
            }).start()
        }

        /**
         * **unsubscribeStatusPush()**
         *
         * This method unsubscribe push for current application
         *
         * @param credentials Authentication credentials used for identify device
         * @param completionHandler Receives the errors when the request is not successful, or null when it was successful.
         */
        fun unsubscribeStatusPush(
            credentials: ELAuthenticationCredentials,
            completionHandler: (ArrayList<ELError>?) -> Unit
        ) {
            // Only appId and hwName identify the request, so the stop applies to the application
            // rather than to one device id.
            val unsubscribeParams = JSONObject().apply{
                put("cmd", ApiCommand.STOP_STATES.stringKey)
                put("appId", credentials.appId)
                put("hwName", credentials.phoneModelName)
            }

            ApiService.post(
                context!!,
                ELApiUrl.createURLWithRequests(ApiCommand.COMMAND_ENDPOINT.stringKey),
                unsubscribeParams) {
                    response, error ->
                if (response != null && response.has("data") && response.has("headers")) {
                    val errors = ELApiService.responseValidation(null, response, error)
                    if (errors != null && errors.count() > 0) {
                        completionHandler(errors)
                    } else {
                        completionHandler(null)
                    }
                } else {
                    completionHandler(ELApiService.responseValidation(null, null, error))
                }
            }

            TimerHelper.timerForTimeout(25000, object: TimeoutTimerInterface {
                override fun timeout() {
                    Log.e("timeout", "timeout PUSH_TOKEN_REGISTRATION")
                    ApiService.cancelRequestByTag(this@Companion.context!!, "UNSUBSCRIBE_STATUS_PUSH")
                }
            }).start()
        }


        /**
         * Returns true only when the object has an "error" array with at least one entry, meaning
         * there are errors to report; null input, a missing key or an empty array give false.
         */
        fun validateResponse(jsonObject: JSONObject?): Boolean {
            if (jsonObject != null) {
                if (jsonObject.has("error")) {
                    // getJSONArray throws a JSONException if "error" exists but is not an array.
                    if (jsonObject.getJSONArray("error").length() > 0) {
                        return true
                    }
                }
            } //if exists

            return false
        }

        /**
         * Turns a raw reply into null for success or a list of errors, checking in this order: a
         * 404 error code, a missing response, the header version, the firmware notice, then the
         * "error" array inside data. Callers pass a response only after checking it has data and
         * headers, because both are read with getJSONObject, which throws when a key is missing.
         */
        fun responseValidation(
            hwId: String? = null,
            response: JSONObject?,
            error: JSONObject?
        ): ArrayList<ELError>? {
            // A 404 from the API means this library version is no longer supported
            if (error != null && error.has("errorCode")) {
                // Only code 404 is handled here; any other error code falls through, and with a
                // null response it becomes SERIALIZATION_ERROR.
                if (error.getInt("errorCode") == 404) {
                    val errorData = JSONObject()
                    errorData.put("error", "deprecated")

                    // Listeners receive {"error":"deprecated"} as the intent payload, and the
                    // method then returns without reading the response.
                    LocalBroadcastManager.getInstance(context!!).sendBroadcast(BroadcastReceiverDataManager.setIntentToReceiver(context!!, BroadcastReceiverDataManager.ACTION_NAME_DEPRECATED, errorData.toString()))
                    return ArrayList(listOf(ELError(ELErrorCode.VERSION_DEPRECATED.value, "")))
                }
            }

            // Reached when there was no 404, for example a failed connection with response null,
            // which yields one SERIALIZATION_ERROR entry with an empty message.
            response ?: return ArrayList(listOf(ELError(ELErrorCode.SERIALIZATION_ERROR.value, "")))

            val data = response.getJSONObject("data")
            val headers = response.getJSONObject("headers")
            val version = ELResponseHeader.createHeaderFromResponse(headers)
            // A missing version stops validation here with VERSION_MISSING, before any firmware
            // broadcast or error parsing.
            val versionError = ELApiService.versionValidation(version!!)

            if (versionError != null) {
                return ArrayList(listOf(versionError))
            }

            // The header is parsed a second time for the firmware check; that check does nothing
            // unless a hwId is supplied.
            this.firmwareCheck(hwId, ELResponseHeader.createHeaderFromResponse(headers))

            // When data holds a non-empty "error" array, those entries become the result;
            // otherwise the reply counts as successful and null is returned.
            if (ELApiService.validateResponse(data)) {
                Log.e("resp data-> ", data.toString())
                val errors = data.getJSONArray("error")!!

                return ELError.getErrors(errors)
            }

            return null
        }

        /**
         * Broadcasts the device id with the min, max and current firmware versions from the
         * header; if the hwId, the header or any one of the three versions is null, it returns
         * without broadcasting.
         */
        private fun firmwareCheck(hwId: String? = null, headerData: ELResponseHeader?) {
            val currentHwId = hwId ?: return
            val responseHeader = headerData ?: return
            val maxVersion = responseHeader.maxVersion ?: return
            val minVersion = responseHeader.minVersion ?: return
            val currentVersion = responseHeader.firmwareVersion ?: return

            val firmwareCheckParams = JSONObject()
            firmwareCheckParams.put("hwId", currentHwId)
            firmwareCheckParams.put("maxVersion", maxVersion)
            firmwareCheckParams.put("minVersion", minVersion)
            firmwareCheckParams.put("currentVersion", currentVersion)

            // The payload is the JSON text of the four fields, e.g.
            // {"hwId":"A1","maxVersion":…,"minVersion":…,"currentVersion":…}, sent with the
            // firmware-status action.
            LocalBroadcastManager.getInstance(context!!).sendBroadcast(BroadcastReceiverDataManager.setIntentToReceiver(context!!, BroadcastReceiverDataManager.ACTION_NAME_FIRMWARE_STATUS, firmwareCheckParams.toString()))
        }

        // Announces a newer API when the reported version is not a 1.x version
        private fun versionValidation(header: ELResponseHeader): ELError? {
            // A null version is the only case that returns an error from this method.
            if (header.version == null) {
                return ELError(ELErrorCode.VERSION_MISSING.value, "")
            } else {
                // Matching is on the first character only, so "1.4" and "10.0" both count as 1.x
                // and send no broadcast, while "2.0" does.
                if (!header.version!!.startsWith("1")) {
                    val errorData = JSONObject()
                    errorData.put("error", "new")

                    // A newer API is only announced: the method still returns null, so
                    // responseValidation goes on to parse the reply normally.
                    LocalBroadcastManager.getInstance(context!!).sendBroadcast(BroadcastReceiverDataManager.setIntentToReceiver(context!!, BroadcastReceiverDataManager.ACTION_NAME_NEW_API, errorData.toString()))
                }
            }

            return null
        }
    }
}
