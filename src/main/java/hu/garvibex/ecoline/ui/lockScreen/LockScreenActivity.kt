/*
 * Gates entry to MainActivity behind either a stored password or, when the BIOMETRIC_SENSOR
 * preference is on, a biometric prompt. onCreate binds the views, starts the prompt if it is
 * enabled, and wires the button to pass the typed text to LockScreenViewModel, then observes the
 * LiveData it returns. A true result starts MainActivity and finishes this screen. A false result
 * clears the field, shows a warning and increments counter, and after enough misses the saved
 * reminder is shown in place of the warning. A successful biometric check leaves the screen the
 * same way a correct password does.
 */
package hu.garvibex.ecoline.ui.lockScreen

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.activities.MainActivity
import hu.garvibex.ecoline.dialogs.BiometricPromptDialogManager
import hu.garvibex.ecoline.managers.SharedPreferenceHelper

class LockScreenActivity : AppCompatActivity() {

    /**
     * Counts wrong password attempts. The observer reads it to choose between the warning and the
     * saved reminder, and resets it to 0 on a correct entry.
     */
    var counter = 0

    private lateinit var viewModel: LockScreenViewModel
    var password: TextInputEditText? = null
    private var passwordContainer: TextInputLayout? = null
    private var button: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock_screen)

        // ViewModelProvider keeps the same LockScreenViewModel for this activity across
        // configuration changes.
        viewModel = ViewModelProvider(this).get(LockScreenViewModel::class.java)

        password = findViewById(R.id.lockScreenPassword) as TextInputEditText

        passwordContainer = findViewById(R.id.passwordContainer) as TextInputLayout

        button = findViewById(R.id.lockScreenButton) as Button

        // The preference defaults to false, so when nothing is stored only the password field is
        // offered.
        val isSensorOn = SharedPreferenceHelper.defaultPrefs(applicationContext)
            .getBoolean("BIOMETRIC_SENSOR", false)

        if (isSensorOn) {
            biometricDialog()
        }

        button?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val inputText = password?.text.toString()

                // Blank input is stopped here with a toast, so the view model is only asked about
                // text that has at least one non-whitespace character.
                if (inputText.isBlank()) {
                    Toast.makeText(
                        applicationContext,
                        getString(R.string.warning_empty_password),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    return
                }
                // Each click observes a new LiveData whose value is already set, so onChanged runs
                // with the result once the activity is at least started.
                viewModel.isCorrectPassword(inputText)
                    .observe(this@LockScreenActivity, object : Observer<Boolean> {
                        override fun onChanged(it: Boolean?) {
                            if (it == true) {
                                startActivity(
                                    Intent(
                                        this@LockScreenActivity,
                                        MainActivity::class.java
                                    )
                                )
                                // finish removes the lock screen, so pressing Back in MainActivity
                                // does not return here.
                                finish()
                                counter = 0
                            } else {
                                val passwordReminder = SharedPreferenceHelper.defaultPrefs(
                                    applicationContext
                                ).getString("PASSWORD_REMINDER", "")
                                // After repeated failures, show the saved reminder instead of the warning
                                if (counter >= 3) {
                                    // Trace: misses 1–3 show the warning and raise counter to 3.
                                    // From the fourth miss on, a non-empty reminder is shown
                                    // instead, the field keeps its text and counter stays at 3.
                                    // With an empty reminder the warning path runs and counter
                                    // keeps rising.
                                    if (passwordReminder?.isNotEmpty() == true) {
                                        Toast.makeText(
                                            applicationContext,
                                            passwordReminder,
                                            Toast.LENGTH_SHORT
                                        ).show()

                                        return@onChanged
                                    }
                                }
                                // Clearing the field readies it for the next attempt before the
                                // warning appears.
                                password?.setText("", TextView.BufferType.EDITABLE)
                                Toast.makeText(
                                    applicationContext,
                                    getString(R.string.wrong_password_warning),
                                    Toast.LENGTH_SHORT
                                ).show()
                                counter++
                            }
                        }

                    })
            }

        })

    }

    private fun biometricDialog() {
        // The prompt is only offered on API 28 and above, so on older devices the password field
        // is the only way in, even with the preference on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            val activity = this

            BiometricPromptDialogManager.getDialog(
                activity, object : BiometricPrompt.AuthenticationCallback() {
                    // Errors and failed matches only call super, which leaves the user on this
                    // screen to type the password.
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        super.onAuthenticationError(errorCode, errString)
                    }

                    // Same exit as a correct password: start MainActivity and finish the lock
                    // screen.
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        super.onAuthenticationSucceeded(result)

                        startActivity(Intent(activity, MainActivity::class.java))
                        finish()

                    }

                    override fun onAuthenticationFailed() {
                        super.onAuthenticationFailed()
                    }
                }
            )
                .authenticate(BiometricPromptDialogManager.getPromptInfo(applicationContext))
        }

    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

}
