/*
 * Holds the chosen app language in LiveData for the settings screen and saves it in the default
 * shared preferences under "LANGUAGE", so the choice is restored the next time this view model is
 * made.
 */
package hu.garvibex.ecoline.ui.settings

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import hu.garvibex.ecoline.managers.SharedPreferenceHelper

class SettingsViewModel(application: Application):AndroidViewModel(application){
    val language: MutableLiveData<String> = MutableLiveData()

    init {
        // A missing key reads as "en", the language the app falls back to.
        language.value = SharedPreferenceHelper.defaultPrefs(getApplication()).getString("LANGUAGE", "en") as String
    }
    /**
     * Setting language.value must happen on the main thread, so this must be called from it;
     * apply() writes the preference to disk in the background.
     */
    fun setLanguage(lang : String){
        Log.e("saved_newlang", "yes")
        language.value = lang
        SharedPreferenceHelper.defaultPrefs(getApplication()).edit().putString("LANGUAGE", lang).apply()
    }

}
