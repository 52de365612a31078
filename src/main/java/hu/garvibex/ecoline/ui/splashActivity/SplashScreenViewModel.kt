/*
 * Decides whether the app must be unlocked at start: the answer is true when a password or
 * biometric unlock is enabled in the default shared preferences.
 */
package hu.garvibex.ecoline.ui.splashActivity

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import hu.garvibex.ecoline.managers.SharedPreferenceHelper

class SplashScreenViewModel(application: Application): AndroidViewModel(application) {

    /**
     * Reads the preferences on each call and returns a new LiveData already holding the answer.
     * For example, HAS_PASSWORD false and BIOMETRIC_SENSOR true gives true, and both missing gives
     * false.
     */
    fun hasPassword(): MutableLiveData<Boolean> {
        val prefs = SharedPreferenceHelper.defaultPrefs(getApplication<Application>())
        val result = MutableLiveData<Boolean>()
        val isPasswordSet = prefs.getBoolean("HAS_PASSWORD", false)

        // the biometric setting is only read when no password is set
        if(isPasswordSet || prefs.getBoolean("BIOMETRIC_SENSOR", false)){
            result.value = true
        }else{
            result.value = false
        }

        return result
    }

}
