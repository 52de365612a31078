/*
 * Holds one error code and message. getErrors turns a JSON array of code/message objects into a
 * list of them, in array order.
 */
package com.garvibex.elapilibrary.models

import com.garvibex.elapilibrary.enums.ELErrorCode

import org.json.JSONArray

data class ELError (val code: String = ELErrorCode.UNKNOWN.value, val message: String = "") {
    companion object {
        fun getErrors(jsonArray: JSONArray?): ArrayList<ELError>? {
            val errorList = arrayListOf<ELError>()
            // Null or empty input yields null rather than an empty list. An entry lacking code or
            // message makes getString throw.
            if (jsonArray == null || jsonArray.length() == 0)
                return null
            for (i in 0 until jsonArray.length()) {
                val error = jsonArray.getJSONObject(i)
                val code = error.getString("code")
                val message = error.getString("message")
                errorList.add(ELError(code, message))
            }
            return errorList
        }
    }
}
