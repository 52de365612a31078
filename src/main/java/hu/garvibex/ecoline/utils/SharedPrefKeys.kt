/*
 * Collects compile-time string constants used as shared preference keys, each equal to its own
 * name, plus PREF_NAME, which is kept apart from the keys.
 */
package hu.garvibex.ecoline.utils

class SharedPrefKeys {
    companion object {
        const val APP_ID = "APP_ID"
        const val BIOMETRIC_SENSOR = "BIOMETRIC_SENSOR"
        const val DEVICE_TYPE_DATABASE = "DEVICE_TYPE_DATABASE"
        const val HAS_PASSWORD = "HAS_PASSWORD"
        const val LANGUAGE = "LANGUAGE"
        const val LAST_SEEN_TIMESTAMP = "LAST_SEEN_TIMESTAMP"
        const val PASSWORD = "PASSWORD"
        const val PASSWORD_REMINDER = "PASSWORD_REMINDER"

        const val PREF_NAME = "ECOLINE_PREF"
    }
}
