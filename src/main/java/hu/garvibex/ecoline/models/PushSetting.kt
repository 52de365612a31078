/*
 * Converts push settings between the API's ELPushSetting and the app's PushSetting, singly and for
 * whole lists. The field names cross: the API's enabled maps to hasPermission, and the API's value
 * maps to isEnabled.
 */
package hu.garvibex.ecoline.models

import com.garvibex.elapilibrary.models.ELPushSetting

class PushSetting(
    var name: String = "",
    var isEnabled: Boolean = false,
    var hasPermission: Boolean = false
) {

    override fun toString(): String {
        return "name: $name isEnabled: $isEnabled hasPermission: $hasPermission"
    }

    companion object {

        /**
         * Keeps input order, one model per API item.
         */
        fun createLIstFromPushSettings(apiArray: ArrayList<ELPushSetting>): ArrayList<PushSetting> {
            val result: ArrayList<PushSetting> = arrayListOf()

            for (elPushSetting in apiArray) {
                result.add(createPushSettingModel(elPushSetting))
            }
            return result
        }

        fun createListForApi(apiArray: ArrayList<PushSetting>): ArrayList<ELPushSetting> {
            val result: ArrayList<ELPushSetting> = arrayListOf()

            for (elPushSetting in apiArray) {
                val item = ELPushSetting()
                item.name = elPushSetting.name
                item.enabled = elPushSetting.hasPermission
                item.value = elPushSetting.isEnabled
                result.add(item)
            }

            return result
        }

        /**
         * A null value becomes false, so a later createListForApi sends false, not null, for that
         * setting.
         */
        fun createPushSettingModel(elPushSetting: ELPushSetting): PushSetting {

            val result = PushSetting()
            result.name = elPushSetting.name
            result.isEnabled = elPushSetting.value ?: false
            result.hasPermission = elPushSetting.enabled
            return result
        }

    }
}
