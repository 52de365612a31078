package hu.garvibex.ecoline.managers

import android.content.Context
import com.garvibex.elapilibrary.utils.HashUtils

import java.util.UUID

/**
 * The stored value is a random UUID under "APP_ID" in the default preferences; callers only ever
 * get its SHA-1 hash, not the raw UUID.
 */
object AndroidAppIDManager {

    fun getAppID(context: Context): String {
        if (hasAppID(context)) {
            val prefs = SharedPreferenceHelper.defaultPrefs(context)
            // Dispatch on the stored type; the ID is kept as a String
            val appId: String = when (String::class) {
                Boolean::class -> prefs.getBoolean("APP_ID", "" as Boolean) as String
                Float::class -> prefs.getFloat("APP_ID", "" as Float) as String
                Int::class -> prefs.getInt("APP_ID", "" as Int) as String
                Long::class -> prefs.getLong("APP_ID", "" as Long) as String
                String::class -> prefs.getString("APP_ID", "") as String
                else -> if (("" as Any) is Set<*>) prefs.getStringSet("APP_ID", "" as Set<String>) as String else ""
            }
            // Both first run and later reads return the hash of the same stored UUID, so the two
            // results are equal.
            return HashUtils.sha1(appId)
        } else {
            return setAppID(context)
        }
    }

    private fun setAppID(context: Context): String {
        val prefs = SharedPreferenceHelper.defaultPrefs(context)
        val appId = generateUUID()
        if (!hasAppID(context)) {
            val editor = prefs.edit()
            // Dispatch on the stored type; the ID is kept as a String
            when (String::class) {
                Boolean::class -> editor.putBoolean("APP_ID", appId as Boolean)
                Float::class -> editor.putFloat("APP_ID", appId as Float)
                Int::class -> editor.putInt("APP_ID", appId as Int)
                Long::class -> editor.putLong("APP_ID", appId as Long)
                String::class -> editor.putString("APP_ID", appId)
                else -> if ((appId as Any) is Set<*>) editor.putStringSet("APP_ID", appId as Set<String>)
            }
            // apply() writes in the background; the returned hash comes from the local value, not
            // from reading the preferences back.
            editor.apply()
        }
        return HashUtils.sha1(appId)
    }

    private fun hasAppID(context: Context): Boolean {
        val prefs = SharedPreferenceHelper.defaultPrefs(context)
        // Dispatch on the stored type; the ID is kept as a String
        val appId: String = when (String::class) {
            Boolean::class -> prefs.getBoolean("APP_ID", "" as Boolean) as String
            Float::class -> prefs.getFloat("APP_ID", "" as Float) as String
            Int::class -> prefs.getInt("APP_ID", "" as Int) as String
            Long::class -> prefs.getLong("APP_ID", "" as Long) as String
            String::class -> prefs.getString("APP_ID", "") as String
            else -> if (("" as Any) is Set<*>) prefs.getStringSet("APP_ID", "" as Set<String>) as String else ""
        }
        // A missing key reads as the "" default, so an empty string counts as no ID.
        return appId != ""
    }

    private fun generateUUID(): String {
        return UUID.randomUUID().toString()
    }

}
