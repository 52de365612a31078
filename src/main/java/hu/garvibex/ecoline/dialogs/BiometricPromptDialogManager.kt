package hu.garvibex.ecoline.dialogs

import android.content.Context

import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity

import hu.garvibex.ecoline.R

import java.util.concurrent.Executors

object BiometricPromptDialogManager {
    /**
     * Room for a negative button is required by BiometricPrompt when device credentials are not
     * offered.
     */
    fun getPromptInfo(context: Context) : BiometricPrompt.PromptInfo{
        return BiometricPrompt.PromptInfo.Builder()
            .setTitle(context.getString(R.string.biometric_title))
            .setDescription(context.getString(R.string.biometric_description))
            .setNegativeButtonText(context.getString(R.string.cancel))
            .build()
    }

     fun getDialog(activity: FragmentActivity, listener :BiometricPrompt.AuthenticationCallback) : BiometricPrompt {
        // A new single-thread executor per prompt means the callbacks run off the main thread, so
        // UI work in the listener must be posted back.
        val executor = Executors.newSingleThreadExecutor()
        return BiometricPrompt(activity, executor, listener)
    }

}
