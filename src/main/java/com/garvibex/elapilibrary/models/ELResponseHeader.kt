package com.garvibex.elapilibrary.models

import org.json.JSONObject

/**
 * Header of a response from the web service.
 *
 * @property version Version of the response.
 * @property maxVersion Maximum supported version.
 * @property minVersion Minimum supported version.
 * @property firmwareVersion Version of the firmware.
 */
class ELResponseHeader(var version: String? = null,
                       var maxVersion: String? = null,
                       var minVersion: String? = null,
                       var firmwareVersion: String? = null) {

    companion object {

        fun createHeaderFromResponse(jsonObject: JSONObject?): ELResponseHeader? {
            if (jsonObject == null)
                return null
            val responseHeader = ELResponseHeader()
            if (jsonObject.has("Version"))
                responseHeader.version = jsonObject.getString("Version")
            if (jsonObject.has("Maximum-version"))
                responseHeader.maxVersion = jsonObject.getString("Maximum-version")
            if (jsonObject.has("Minimum-version"))
                responseHeader.minVersion = jsonObject.getString("Minimum-version")
            if (jsonObject.has("Firmware-version"))
                responseHeader.firmwareVersion = jsonObject.getString("Firmware-version")

            return responseHeader
        }
    }
}
