package com.garvibex.elapilibrary.models

import com.garvibex.elapilibrary.extensions.toBoolean
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * State of one device, as answered to getStatuses.
 *
 * The reply's data holds the states in the same shape as the "states" status push:
 * `{"states": [{"hwId": "...", "sarm": [{"index": 0, "value": "1"}], "error": [...]}]}`. A "sarm"
 * value of "1" (or 1, true) is armed, "3" (or 3, false) is disarmed, anything else unknown (null).
 *
 * @property hardwareId ID of the device.
 * @property isArmed Armed state of each partition of the device, in the order of the reply.
 * @property errros Errors of this device; empty when the device answered without error.
 */
class ELStatus(var hardwareId: String = "",
               var isArmed: ArrayList<ELPartitions>? = null,
               var errros: ArrayList<ELError>? = null) {

    override fun toString(): String {
        return "ELStatus(hardwareId=$hardwareId, isArmed=$isArmed, errros=$errros)"
    }

    companion object {

        /**
         * Reads every entry of data's "states", which may be an array or, as in the push, the
         * text of one. Gives null for a null data and an empty list when there are no states.
         */
        fun createFromResponse(jsonObject: JSONObject?): ArrayList<ELStatus>? {
            if (jsonObject == null)
                return null

            val statusList = ArrayList<ELStatus>()

            val states = toJSONArray(jsonObject.opt("states")) ?: JSONArray()

            for (i in 0 until states.length()) {
                val rawState = states.optJSONObject(i) ?: continue
                val status = ELStatus()
                status.hardwareId = rawState.optString("hwId", "")
                status.isArmed = createPartitions(rawState.opt("sarm"))
                // An empty list, not null, when the device has no error
                status.errros = ELError.getErrors(rawState.optJSONArray("error")) ?: arrayListOf()
                statusList.add(status)
            }

            return statusList
        }

        private fun createPartitions(rawPartitions: Any?): ArrayList<ELPartitions>? {
            val partitions = toJSONArray(rawPartitions) ?: return null

            val partitionList = ArrayList<ELPartitions>()
            for (i in 0 until partitions.length()) {
                val rawPartition = partitions.optJSONObject(i) ?: continue
                val index = rawPartition.optInt("index", i)
                partitionList.add(ELPartitions(index, toArmed(rawPartition.opt("value"))))
            }
            return partitionList
        }

        // The push sends its arrays as text, so both forms are read. Unreadable text gives null.
        private fun toJSONArray(raw: Any?): JSONArray? {
            return when (raw) {
                is JSONArray -> raw
                is String -> try {
                    JSONArray(raw)
                } catch (e: JSONException) {
                    null
                }
                else -> null
            }
        }

        // "1" armed, "3" disarmed, as StatusChangeModel reads the push; numbers and booleans too
        private fun toArmed(value: Any?): Boolean? {
            return when (value) {
                is Boolean -> value
                is Number -> value.toInt().toString().toBoolean()
                is String -> when (value) {
                    "true" -> true
                    "false" -> false
                    else -> value.toBoolean()
                }
                else -> null
            }
        }
    }
}
