/*
 * Provides the app's default SharedPreferences and typed read and write extensions on them.
 * setValue picks the editor put call from the value's runtime type and saves through the private
 * edit wrapper with apply, so the write is asynchronous. getValue picks the getter from the
 * reified type. Any other type throws UnsupportedOperationException.
 */
package hu.garvibex.ecoline.managers

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

object SharedPreferenceHelper {

    fun defaultPrefs(context: Context): SharedPreferences
            = PreferenceManager.getDefaultSharedPreferences(context)

    @SuppressLint("CommitPrefEdits")
    private inline fun SharedPreferences.edit(operation: (SharedPreferences.Editor) -> Unit) {
        val editor = edit()
        operation(editor)
        editor.apply()
    }

    /**
     * A null value matches String? and goes to putString.
     */
    fun SharedPreferences.setValue(key: String, value: Any?) = when (value) {
        is String? -> edit {it.putString(key, value)}
        is Int -> edit { it.putInt(key, value) }
        is Boolean -> edit { it.putBoolean(key, value) }
        is Float -> edit { it.putFloat(key, value) }
        is Long -> edit { it.putLong(key, value) }
        else -> throw UnsupportedOperationException("Not yet implemented")
    }

    /**
     * Without a default, a missing key gives null for String, -1 for Int, Float and Long, and
     * false for Boolean.
     */
    inline fun <reified T: Any> SharedPreferences.getValue(key: String, defaultValue: T? = null): T? = when (T::class){
        String::class -> getString(key, defaultValue as? String) as T?
        Int::class -> getInt(key, defaultValue as? Int ?: -1) as T?
        Boolean::class -> getBoolean(key, defaultValue as? Boolean ?: false) as T?
        Float::class -> getFloat(key, defaultValue as? Float ?: -1f) as T?
        Long::class -> getLong(key, defaultValue as? Long ?: -1) as T?
        else -> throw UnsupportedOperationException("Not yet implemented")
    }
}
