/*
 * Holds the password-protection settings for the settings screen, backed by the app's default
 * shared preferences. Each LiveData field is read from preferences once, when the view model is
 * created. The setters write to preferences but do not update those fields, so they do not show
 * later writes. checkPasswordIsCorrect checks a password and its repeat and reports the result
 * through a callback.
 */
package hu.garvibex.ecoline.ui.passwordSettings

import android.app.Application
import android.content.Context
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.managers.SharedPreferenceHelper

class PasswordSettingViewModel(application: Application) : AndroidViewModel(application) {
    val hasPassword: MutableLiveData<Boolean> = MutableLiveData<Boolean>().apply {
        value = SharedPreferenceHelper.defaultPrefs(getApplication()).getBoolean("HAS_PASSWORD", false)
    }

    val hasPasswordReminder: MutableLiveData<Boolean> = MutableLiveData<Boolean>().apply {
        // True only when a non-empty reminder is stored; a missing key falls back to "" and gives
        // false.
        value = (SharedPreferenceHelper.defaultPrefs(getApplication()).getString("PASSWORD_REMINDER", "") as String) != ""
    }

    val password: MutableLiveData<String> = MutableLiveData<String>().apply {
        value = SharedPreferenceHelper.defaultPrefs(getApplication()).getString("PASSWORD", "") as String
    }

    val passwordReminder: MutableLiveData<String> = MutableLiveData<String>().apply {
        value = SharedPreferenceHelper.defaultPrefs(getApplication()).getString("PASSWORD_REMINDER", "") as String
    }

    val hasBiometricSensor: MutableLiveData<Boolean> = MutableLiveData<Boolean>().apply {
        value = SharedPreferenceHelper.defaultPrefs(getApplication()).getBoolean("BIOMETRIC_SENSOR", false)
    }

    fun setPassword(password: String) {
        // An empty string writes nothing, so HAS_PASSWORD keeps its previous value; otherwise the
        // password is stored and the flag is set to true in two separate edits.
        if (password.isNotEmpty() || !password.isBlank()) {
            SharedPreferenceHelper.defaultPrefs(getApplication()).edit {
                putString("PASSWORD", password)
            }

            SharedPreferenceHelper.defaultPrefs(getApplication()).edit {
                putBoolean("HAS_PASSWORD", true)
            }
        }
    }

    fun setPasswordReminder(passwordReminder: String) {
        SharedPreferenceHelper.defaultPrefs(getApplication()).edit {
            putString("PASSWORD_REMINDER", passwordReminder)
        }
    }

    fun setBiometricSensor(isEnabled: Boolean) {
        SharedPreferenceHelper.defaultPrefs(getApplication()).edit {
            putBoolean("BIOMETRIC_SENSOR", isEnabled)
        }
    }

    /**
     * Changes only the flag and leaves the stored password in place, so turning protection back on
     * reuses the old password.
     */
    fun enablePassword (value: Boolean) {
        SharedPreferenceHelper.defaultPrefs(getApplication()).edit {
            putBoolean("HAS_PASSWORD", value)
        }
    }

    /**
     * The checks run in order and the callback is called exactly once: an empty first field, then
     * an empty repeat (both give the same empty warning), then a mismatch. For example, "abc" and
     * "abd" give false with the mismatch message, while "abc" and "abc" give true with null.
     */
    fun checkPasswordIsCorrect(context: Context, pw: String, pwAgain: String, completion: (Boolean, String?) -> Unit) {
        if (pw.isEmpty()) {
            completion(false, context.getString(R.string.app_settings_protection_password_empty_warning))
        }
        else if (pwAgain.isEmpty()) {
            completion(false, context.getString(R.string.app_settings_protection_password_empty_warning))
        }
        else if (pw != pwAgain) {
            completion(false, context.getString(R.string.app_settings_protection_password_not_match_warning))
        }
        else {
            completion(true, null)
        }
    }
}
