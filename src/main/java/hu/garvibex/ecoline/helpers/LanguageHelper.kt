/*
 * Converts between the localized language names shown in settings and the codes hu and en.
 */
package hu.garvibex.ecoline.helpers

import android.content.Context
import hu.garvibex.ecoline.R

object LanguageHelper {

    fun getLangCode(context: Context, lang: String): String {
        // Compares against the current locale's display strings. Any name that matches neither
        // falls back to en.
        return if (lang == context.getString(R.string.app_settings_language_hungarian)) {
            "hu"
        } else if (lang == context.getString(R.string.app_settings_language_english)) {
            "en"
        } else {
            "en" // default
        }
    }

    fun getFullLanguageName(context: Context, langCode: String): String {
        // Every code other than hu maps to the English name, so English is the default in both
        // directions.
        return if (langCode == "hu") {
            context.getString(R.string.app_settings_language_hungarian)
        } else {
            context.getString(R.string.app_settings_language_english)
        }
    }

}
