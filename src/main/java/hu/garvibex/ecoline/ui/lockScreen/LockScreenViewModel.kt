/*
 * Compares typed text with the PASSWORD preference and returns the answer as LiveData for the
 * activity to observe.
 */
package hu.garvibex.ecoline.ui.lockScreen

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import hu.garvibex.ecoline.managers.SharedPreferenceHelper

class LockScreenViewModel(application: Application) : AndroidViewModel(application) {

    fun isCorrectPassword(password: String): MutableLiveData<Boolean> {
        val data = MutableLiveData<Boolean>()
        val savedPassword = SharedPreferenceHelper.defaultPrefs(getApplication())
            .getString("PASSWORD", "")

        // Empty input is always false. Because a missing PASSWORD reads as "", this stops "" from
        // matching when no password is saved. The value is set synchronously, so the returned
        // LiveData already holds it.
        if (password == "") data.value = false
        else data.value = password == savedPassword

        return data
    }
}
