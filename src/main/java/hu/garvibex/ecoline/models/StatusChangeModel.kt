/*
 * Builds a StatusChangeModel from a JSON string: null input gives null, a payload without "states"
 * gives a model with default fields, and otherwise only the first state and its first "sarm" entry
 * are read.
 */
package hu.garvibex.ecoline.models

import com.garvibex.elapilibrary.extensions.toBoolean
import org.json.JSONArray
import org.json.JSONObject

class StatusChangeModel(var hwID: String? = "", var index: Int? = 0, var value: Boolean? = null) {




    companion object {


        fun createStatusChange(data: String?): StatusChangeModel? {
            if (data == null)  return null
            val jsonObject = JSONObject(data)
            val model = StatusChangeModel()
            if (jsonObject.has("states")) {
                val jsonArray = JSONArray(jsonObject.getString("states"))
                val jsonValue = jsonArray.getJSONObject(0)
                model.hwID = jsonValue.getString("hwId")

                val smar = jsonValue.getJSONArray("sarm").getJSONObject(0)
                model.index = smar.getInt("index")
                val value = smar.getString("value")
                // toBoolean here is the extension imported from the elapilibrary, applied to the
                // string value.
                model.value = value.toBoolean()

            }

            return model
        }
    }

}
