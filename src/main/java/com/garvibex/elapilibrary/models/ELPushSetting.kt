/*
 * Models one push notification setting and parses a JSON response into a list of them.
 * createFromResponse walks the pushSettings array and keeps each entry that checkJSONForPushData
 * accepts.
 */
package com.garvibex.elapilibrary.models

import org.json.JSONObject

/**
 * A push notification setting.
 *
 * @property name Name of the setting.
 * @property enabled If the push notifications are enabled or not.
 * @property value Value of the setting.
 */
class ELPushSetting(var name: String = "", var enabled: Boolean = false, var value: Boolean? = null) {

    companion object {

        fun createFromResponse(jsonObject: JSONObject?): ArrayList<ELPushSetting>? {
            // Null input gives null, but an object without pushSettings gives an empty list.
            if (jsonObject == null)
                return null

            val pushSetList = ArrayList<ELPushSetting>()

            if (jsonObject.has("pushSettings")) {
                val rawPushSet = jsonObject.getJSONArray("pushSettings")
                val lengthRawPush = rawPushSet.length()
                for (i in 0 until lengthRawPush) {
                    val rawPush = rawPushSet.getJSONObject(i)
                    // Entries missing name or enabled are skipped rather than failing the whole
                    // parse. For example, [{name:a,enabled:true},{name:b}] yields only a.
                    if (checkJSONForPushData(rawPush)) {
                        val name = rawPush.getString("name")
                        val enabled = rawPush.getBoolean("enabled")

                        // value is optional and stays null when absent, so callers can tell a
                        // missing value from false.
                        val value = if (rawPush.has("value")) {
                            rawPush.getBoolean("value")
                        } else null

                        pushSetList.add(ELPushSetting(name, enabled, value))
                    }
                }

            }
            return pushSetList
        }

        private fun checkJSONForPushData(jsonObject: JSONObject?): Boolean {
            if (jsonObject == null)
                return false
            val paramsArray = arrayOf("name", "enabled")
            for (param in paramsArray) {
                if (!jsonObject.has(param))
                    return false
            }
            return true
        }
    }
}
