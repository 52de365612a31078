/*
 * Keeps a random UUID per install under APP_ID in the default shared preferences and gives callers
 * only its HashUtils.sha1 hash. getAppID reads the stored value when one exists; otherwise
 * setAppID generates, stores and hashes a new one.
 */
package hu.garvibex.ecoline.managers

import android.content.Context
import com.garvibex.elapilibrary.utils.HashUtils
import hu.garvibex.ecoline.extensions.getSharedPref
import hu.garvibex.ecoline.extensions.putSharedPref

import java.util.UUID

object AndroidAppIDManager {

    fun getAppID(context: Context): String {
        if (hasAppID(context)) {
            val prefs = SharedPreferenceHelper.defaultPrefs(context)
            val appId: String = prefs.getSharedPref("APP_ID", "")
            return HashUtils.sha1(appId)
        } else {
            return setAppID(context)
        }
    }

    private fun setAppID(context: Context): String {
        val prefs = SharedPreferenceHelper.defaultPrefs(context)
        val appId = generateUUID()
        // Re-checked before writing so that an APP_ID stored in the meantime is left in place.
        if (!hasAppID(context)) {
            prefs.putSharedPref("APP_ID", appId)
        }
        return HashUtils.sha1(appId)
    }

    private fun hasAppID(context: Context): Boolean {
        val prefs = SharedPreferenceHelper.defaultPrefs(context)
        val appId: String = prefs.getSharedPref("APP_ID", "")
        // A stored empty string counts as no ID.
        return appId != ""
    }

    private fun generateUUID(): String {
        return UUID.randomUUID().toString()
    }

}
