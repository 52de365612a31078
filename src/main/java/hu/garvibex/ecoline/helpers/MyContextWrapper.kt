/*
 * Reads a language code stored under "LANGUAGE" in the default shared preferences and applies it
 * to a Context's configuration locale. getLanguageCode supplies the code, and wrap uses it to
 * build a switched context and returns it inside a MyContextWrapper. localizationUpdate writes the
 * stored language straight into the given context's resources. The private get/set helpers choose
 * between the locale list used from N onward and the older single locale field.
 */
package hu.garvibex.ecoline.helpers

import android.annotation.TargetApi
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.util.Log
import hu.garvibex.ecoline.managers.SharedPreferenceHelper
import java.util.Locale

class MyContextWrapper(base: Context) : ContextWrapper(base) {

    companion object {
        fun getLanguageCode(context: Context): String {

            val preferences: SharedPreferences? = SharedPreferenceHelper.defaultPrefs(context)

            // From N onward this reads the process default, which also reflects any
            // Locale.setDefault call that wrap made earlier.
            val systemLocale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Locale.getDefault()
            } else {
                context.resources.configuration.locale
            }

            // stored language, falling back to the current locale's language
            val language = preferences?.getString("LANGUAGE", systemLocale.language)
            Log.e("MyContextWrapper ->", language!!)

            return language
        }

        fun wrap(context: Context, language: String) : ContextWrapper {
            var context = context
            val res:Resources = context.resources
            var configuration:Configuration = res.configuration
            // The locale is built from the language code alone, with no country, so "hu" gives
            // Locale("hu").
            val newLocale = Locale(language)

            val configLocale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                getSystemLocale(configuration)
            } else {
                getSystemLocaleLegacy(configuration)
            }

            // Only the language part is compared: a configuration in "en" with language "hu"
            // switches, "en" with "en" leaves the context untouched, and an empty code never
            // switches.
            if (language.isNotEmpty() && configLocale.language != language) {
                // Changing the process default also changes what getLanguageCode reads on N and
                // later.
                Locale.setDefault(newLocale)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    setSystemLocale(configuration, newLocale)
                } else {
                    setSystemLocaleLegacy(configuration, newLocale)
                }
                // From Jelly Bean MR1 the local context is replaced by a new one carrying the
                // configuration; older levels update the existing resources in place.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    context = context.createConfigurationContext(configuration)
                } else {
                    context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
                }
            }
            // A new wrapper is returned whether or not the locale changed.
            return MyContextWrapper(context)
        }

        private fun getSystemLocaleLegacy(config: Configuration): Locale {
            return config.locale
        }

        @TargetApi(Build.VERSION_CODES.N)
        fun getSystemLocale(config: Configuration): Locale {
            // Index 0 is the first, highest-priority entry of the locale list.
            return config.locales.get(0)
        }

        private fun setSystemLocaleLegacy(config: Configuration, newLocale: Locale) {
            config.locale = newLocale
        }

        @TargetApi(Build.VERSION_CODES.N)
        fun setSystemLocale(config: Configuration, newLocale: Locale) {
            config.setLocale(newLocale)
        }

        fun localizationUpdate(context: Context) {

            val preferences: SharedPreferences? = SharedPreferenceHelper.defaultPrefs(context)
            // Unlike getLanguageCode, the fallback comes from the system resources' locale rather
            // than the process default.
            val systemLocale = Resources.getSystem().configuration.locale

            val language = preferences?.getString("LANGUAGE", systemLocale.language)
            Log.e("default lng->",language!!)
            val dm = context.resources.displayMetrics
            val resources = context.resources

            val config = resources.configuration
            val locl = Locale(language)

            // The locale is applied without comparing it with the current one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                config.setLocale(locl)

                context.createConfigurationContext(config)
            } else {
                config.locale = locl
            }
            // This runs on every API level, so both branches end by updating the context's own
            // resources.
            resources?.updateConfiguration(config, dm)
        }

    }

}
