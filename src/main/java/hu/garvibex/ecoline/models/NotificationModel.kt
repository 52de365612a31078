/*
 * Parses push data into models: createNotification reads a JSON object into a NotificationModel,
 * while createNotificationByType sends a comma-separated message to one of four parsers by its
 * type value, each returning null when the text lacks the expected shape. The two formatters turn
 * a parsed record into a string resource id by building a name for Resources.getIdentifier,
 * falling back to R.string.unknown. The companion members share no state.
 */
package hu.garvibex.ecoline.models

import android.content.res.Resources
import android.util.Log
import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.enums.NotificationTypeEnum
import org.json.JSONObject
import java.util.Locale

data class NotificationModel(var id: Int = 0, var hardwareId: String = "", var message: String = "", var timestamp: String = "", var type: String = "", var isSeen: Boolean = false) {

    companion object {

        /**
         * Each key is optional and a missing one keeps the empty default; id and isSeen are never
         * read, so they stay 0 and false.
         */
        fun createNotification(jsonObject: JSONObject?): NotificationModel? {
            if (jsonObject == null) {
                return null
            }

            val model = NotificationModel()

            if (jsonObject.has("body")) {
                model.message = jsonObject.getString("body")
            }

            if (jsonObject.has("hwId")) {
                model.hardwareId = jsonObject.getString("hwId")
            }

            if (jsonObject.has("type")) {
                model.type = jsonObject.getString("type")
            }

            if (jsonObject.has("timestamp")) {
                model.timestamp = jsonObject.getString("timestamp")
            }

            return model
        }

        /**
         * The result is a ControlInfo, SMSInfo, InputInfo or SecuritySystemContactId, or null for
         * an unmatched type or null message, so callers must check its runtime type.
         */
        fun createNotificationByType(type: String, message: String?): Any? {
            when (type) {
                NotificationTypeEnum.UCM.value -> {
                    return createControlInfo(message)
                }
                NotificationTypeEnum.SMSF.value -> {
                    return createSMSInfo(message)
                }
                NotificationTypeEnum.ZINT.value -> {
                    return createInputInfo(message)
                }
                NotificationTypeEnum.CIDT.value -> {
                    return createSecuritySystemContactId(message)
                }

                else -> {
                    return null

                }
            }
        }

        /**
         * Example: "x,Gate,Phone:ON" gives name "Gate", mobileName "Phone" and command "ON"; the
         * first part is not used.
         */
        fun createControlInfo(message: String?): ControlInfo? {
            if (message == null) {
                return null
            }
            val components = message.split(",")
            val result = ControlInfo()
            if (components.size != 3) {
                return null
            }

            val stateComponents = components[2].split(":")
            if (stateComponents.size != 2) {
                return null
            }
            result.mobileName = stateComponents[0]
            result.command = stateComponents[1]
            result.name = components[1]

            return result
        }

        fun createSMSInfo(message: String?): SMSInfo? {
            if (message == null) {
                return null
            }
            // Split at the first comma and the first colon only, so the SMS text keeps its own ones.
            val components = message.split(",", limit = 2)
            val result = SMSInfo()
            if (components.size != 2) {
                return null
            }

            // Example: "x,+3612:hi: there, ok" gives phone "+3612" and message "hi: there, ok".
            val messageComponents = components[1].split(":", limit = 2)
            if (messageComponents.size != 2) {
                return null
            }
            result.message = messageComponents[1]
            result.phoneNumber = messageComponents[0]

            return result
        }

        fun createInputInfo(message: String?): InputInfo? {
            if (message == null) {
                return null
            }
            val components = message.split(",")
            if (components.size != 3) {
                return null
            }
            val result = InputInfo()
            // A middle part that is not an integer makes toInt throw NumberFormatException; the
            // first part is ignored.
            result.inputNumber = components[1].toInt()
            // Only an exact, case-sensitive "A" gives 1; anything else, even "a", gives 3, so
            // "x,5,B" yields input 5, qualifier 3.
            result.inputQualifier = if (components[2] == "A") 1 else 3

            return result
        }

        fun createSecuritySystemContactId(message: String?): SecuritySystemContactId? {
            if (message == null) {
                return null
            }

            // nulla csere
            var contactMessage: String = message
            // Both "a" and "A" anywhere in the message, including before the comma, become "0".
            if (contactMessage.toUpperCase(Locale.getDefault()).contains("A")) {
                contactMessage = contactMessage.replace("A", "0", ignoreCase = true)
            }

            val components = contactMessage.split(",")

            // The second part must hold at least 15 characters with digits in each parsed slice,
            // or substring or toInt throws; characters 4 and 5 are never read.
            if (components.size != 2) {
                return null
            }
            // Fixed positions: account (0-4), qualifier (6), event code (7-10), partition (10-12), zone (12-15)
            val result = SecuritySystemContactId()
            // Example: "P,1234567890123456" gives account "1234", qualifier 7, event code 890,
            // partition 12, zone 345; toInt drops leading zeros, so "010" becomes 10.
            result.contactIdAll = components[1]
            result.accountNumber = components[1].substring(0, 4)
            result.eventQualifier = components[1].substring(6, 7).toInt()
            result.eventCode = components[1].substring(7, 10).toInt()
            result.partitionNumber = components[1].substring(10, 12).toInt()
            result.zoneNumber = components[1].substring(12, 15).toInt()

            Log.e("data->", result.toString())

            Log.e("accountNumber->", components[1].substring(0, 4))
            Log.e("eventQualifier->", components[1].substring(6, 7))
            Log.e("eventCode->", components[1].substring(7, 10))
            Log.e("partitionNumber->", components[1].substring(10, 12))
            Log.e("zoneNumber->", components[1].substring(12, 15))


            return result
        }

        /**
         * Tries names from most to least specific: qualifier 1 and code 130 try
         * "contact_id_1_130", "contact_id_1_13", then "contact_id_1_1". getIdentifier returns 0
         * when a name is absent, moving to the next; with none found R.string.unknown is returned,
         * so the result is never null. Code 14 parsed from "014" tries "contact_id_1_14" twice,
         * then "contact_id_1_1"; a null item puts "null" in the name.
         */
        fun getFormattedEventString(item: SecuritySystemContactId?, resources: Resources, packageName: String): Int? {

            val seq = item?.eventQualifier
            val cid = item?.eventCode

            Log.e("cid->", "contact_id_" + seq.toString() + "_" + cid.toString())
            Log.e("cid->", "contact_id_" + seq.toString() + "_" + cid.toString().take(2))
            Log.e("cid->", "contact_id_" + seq.toString() + "_" + cid.toString().first())

            if (resources.getIdentifier("contact_id_" + seq.toString() + "_" + cid.toString(), "string", packageName) != 0) {
                return resources.getIdentifier("contact_id_" + seq.toString() + "_" + cid.toString(), "string", packageName)
            } else if (resources.getIdentifier("contact_id_" + seq.toString() + "_" + cid.toString().take(2), "string", packageName) != 0) {
                return resources.getIdentifier("contact_id_" + seq.toString() + "_" + cid.toString().take(2), "string", packageName)
            } else if (resources.getIdentifier("contact_id_" + seq.toString() + "_" + cid.toString().first(), "string", packageName) != 0) {
                return resources.getIdentifier("contact_id_" + seq.toString() + "_" + cid.toString().first(), "string", packageName)
            } else {
                return R.string.unknown
            }
        }

        /**
         * Qualifier 3 looks up "notification_3_input_type"; a null item gives
         * "notification_null_input_type".
         */
        fun getFormattedZintString(item: InputInfo?, resources: Resources, packageName: String): Int? {
            val cid = item?.inputQualifier

            if (resources.getIdentifier("notification_" + cid.toString() + "_input_type", "string", packageName) != 0) {
                return resources.getIdentifier("notification_" + cid.toString() + "_input_type", "string", packageName)
            } else {
                return R.string.unknown
            }
        }
    }

}
