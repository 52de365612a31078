package hu.garvibex.ecoline.dialogs

import android.content.Context

import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity

import hu.garvibex.ecoline.R

import java.util.concurrent.Executors

object BiometricPromptDialogManager {
    private val executor = Executors.newSingleThreadExecutor()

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
        // One single-thread executor serves every prompt; the callbacks run off the main thread,
        // so UI work in the listener must be posted back.
        return BiometricPrompt(activity, executor, listener)
    }

}
