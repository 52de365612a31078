/*
 * Typed read and write wrappers over SharedPreferences. Each one picks the matching getter or
 * setter from the reified type argument.
 */
package hu.garvibex.ecoline.extensions

import android.content.SharedPreferences

/**
 * T is fixed at the call site, so it must be exactly Boolean, Float, Int, Long or String to get a
 * typed lookup. defaultValue is cast to that same type.
 */
inline fun <reified T> SharedPreferences.getSharedPref(key: String, defaultValue: T): T {
    return when (T::class) {
        Boolean::class -> {
            getBoolean(key, defaultValue as Boolean) as T
        }
        Float::class -> {
            getFloat(key, defaultValue as Float) as T
        }
        Int::class -> {
            getInt(key, defaultValue as Int) as T
        }
        Long::class -> {
            getLong(key, defaultValue as Long) as T
        }
        String::class -> {
            getString(key, defaultValue as String) as T
        }
        else -> {
            // A set-typed T reaches this branch because Set::class matches none of the cases
            // above. Any other unsupported T returns defaultValue without reading the store.
            if (defaultValue is Set<*>) {
                getStringSet(key, defaultValue as Set<String>) as T
            } else {
                defaultValue
            }
        }
    }
}

inline fun <reified T> SharedPreferences.putSharedPref(key: String, value: T) {
    val editor = edit()
    when (T::class) {
        Boolean::class -> {
            editor.putBoolean(key, value as Boolean)
        }
        Float::class -> {
            editor.putFloat(key, value as Float)
        }
        Int::class -> {
            editor.putInt(key, value as Int)
        }
        Long::class -> {
            editor.putLong(key, value as Long)
        }
        String::class -> {
            editor.putString(key, value as String)
        }
        else -> {
            // A value of an unsupported type that is not a Set stages nothing here, but apply()
            // below still runs on the empty editor.
            if (value is Set<*>) {
                editor.putStringSet(key, value as Set<String>)
            }
        }
    }
    // apply() updates the in-memory values at once and writes them to disk in the background.
    editor.apply()
}
