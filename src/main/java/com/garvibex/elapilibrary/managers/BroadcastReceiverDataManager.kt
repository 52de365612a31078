/*
 * Builds Intents tagged with one of the action names below, carrying an optional string under
 * DATA_KEY.
 */
package com.garvibex.elapilibrary.managers

import android.content.Context
import android.content.Intent

internal object BroadcastReceiverDataManager {

    internal const val DATA_KEY = "DATA_KEY"
    const val ACTION_NAME_FIRMWARE_STATUS = "FIRMWARE_STATUS"
    const val ACTION_NAME_NEW_API = "NEW_API"
    const val ACTION_NAME_DEPRECATED = "BAD_VERSION"

    internal fun setIntentToReceiver(context: Context, actionName: String, data: String? = null): Intent {
        return Intent().also {
            it.action = actionName
            // A null payload is stored as an empty string, so the extra under DATA_KEY is always
            // text.
            it.putExtra(
                DATA_KEY,
                data.orEmpty()
            )
        }
    }
}
