/*
 * Lets the user switch password protection on or off, enter a password twice with an optional
 * reminder, and opt into biometric unlock. onCreateView binds the layout views to
 * PasswordSettingViewModel LiveData: hasPassword drives field visibility and the enable switch,
 * the stored password and reminder prefill the fields, and hasBiometricSensor drives the biometric
 * switch. The biometric switch is accepted only when both password fields match and are not both
 * empty, and clearing either field unchecks it. Save either checks the password through the view
 * model and stores password, reminder and biometric flag, or stores protection as off, then pops
 * back.
 */
package hu.garvibex.ecoline.ui.passwordSettings

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.activities.MainActivity
import hu.garvibex.ecoline.dialogs.BiometricPromptDialogManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PasswordSettingsFragment : Fragment() {

    private lateinit var viewModel: PasswordSettingViewModel
    private var passwordContainer: TextInputLayout? = null
    private var passwordAgainContainer: TextInputLayout? = null
    private var passwordReminderContainer: TextInputLayout? = null
    private var password: TextInputEditText? = null
    private var passwordAgain: TextInputEditText? = null
    private var biometricSwitch: SwitchCompat? = null
    private var biometricText: TextView? = null
    private var passwordEnableSwitch: SwitchCompat? = null
    private var passwordReminder: TextInputEditText? = null
    private var saveButton: Button? = null
    private var isDisableBiometric = false




    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?

    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_password_settings, container, false)
        // ViewModelProvider(this) scopes the view model to this fragment, so it outlives a
        // configuration change but not the fragment itself.
        viewModel = ViewModelProvider(this).get(PasswordSettingViewModel::class.java)
        password = view.findViewById(R.id.passwordSettings)
        passwordAgain = view.findViewById(R.id.passwordAgainSettings)
        passwordReminder = view.findViewById(R.id.passwordReminder)
        biometricSwitch = view.findViewById(R.id.passwordBiometricSwitch)
        biometricText = view.findViewById(R.id.passwordBiometricTitle)
        passwordEnableSwitch = view.findViewById(R.id.passwordEnableSwitch)
        passwordContainer = view.findViewById(R.id.passwordSettingsContainer)
        passwordReminderContainer = view.findViewById(R.id.passwordReminderContainer)
        passwordAgainContainer = view.findViewById(R.id.passwordAgainSettingsContainer)
        saveButton = view.findViewById(R.id.savePasswordBtn)
        biometricSwitch?.isClickable = false
        biometricSwitch?.setOnClickListener {
            // Because the safe call yields a nullable value, toString() on it gives the text
            // "null" if the field is missing, so the empty check only detects a real, empty field.
            val isPasswordEmpty = password?.text.toString().isEmpty()
            val isPasswordAgainEmpty = passwordAgain?.text.toString().isEmpty()
            // && binds tighter than ||, so the click is rejected when both fields are empty or
            // when they differ. For example "abc" and "" differ and are rejected, while "abc" and
            // "abc" pass. The click has already toggled the switch, so resetting isChecked undoes
            // it.
            if (isPasswordEmpty && isPasswordAgainEmpty || !isSame(password?.text.toString(), passwordAgain?.text.toString())){
                Toast.makeText(view.context, getString(R.string.set_password_before_biometric), Toast.LENGTH_SHORT).show()
                biometricSwitch?.isChecked = false
            } else {
                // A new observer receives the current value as soon as the lifecycle is active, so
                // the dialog opens only when this click left the switch checked. The observer
                // stays registered and runs again on later changes.
                viewModel.hasBiometricSensor.observe(viewLifecycleOwner, {
                    if (biometricSwitch?.isChecked!!) {
                        biometricDialog()
                    }
                })
            }
        }
        // Emptying the confirmation field unchecks biometric unlock, keeping it tied to a
        // filled-in password. Text set by the observers below also passes through here.
        passwordAgain?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s != null && s.isEmpty()) {
                    biometricSwitch?.isChecked = false
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        password?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s != null && s.isEmpty()) {
                    biometricSwitch?.isChecked = false
                }
            }
        })

        // hasPassword has several independent observers. This one shows or hides the three input
        // containers directly.
        viewModel.hasPassword.observe(viewLifecycleOwner, {
            /**
             * Show / hide password setup views
             */
            passwordReminderContainer?.visibility = if (it) View.VISIBLE else View.GONE
            passwordContainer?.visibility = if (it) View.VISIBLE else View.GONE
            passwordAgainContainer?.visibility = if (it) View.VISIBLE else View.GONE
        })

        viewModel.hasPassword.observe(viewLifecycleOwner, {
            // Each true emission registers another observer on the stored password, which fills
            // both fields with it so they start out matching.
            if (it) viewModel.password.observe(viewLifecycleOwner, {
                password?.setText(it, TextView.BufferType.EDITABLE)
                passwordAgain?.setText(it, TextView.BufferType.EDITABLE)
            })
        })

        viewModel.hasPasswordReminder.observe(viewLifecycleOwner, {
            if (it) viewModel.passwordReminder.observe(viewLifecycleOwner, {
                passwordReminder?.setText(it, TextView.BufferType.EDITABLE)
            })
        })

        // The biometric switch mirrors the stored flag, not the device's sensor availability.
        viewModel.hasBiometricSensor.observe(viewLifecycleOwner, {
            biometricSwitch?.isChecked = it
        })

        // Captured once in this order: password, reminder, confirmation. The switch listener
        // reuses it for every toggle.
        val passwordFields = arrayOf(passwordContainer, passwordReminderContainer, passwordAgainContainer)

        // Observers only deliver once the view lifecycle is started, which is after the listener
        // below is set. So a stored value that changes the switch state also runs that listener
        // and animates the fields.
        viewModel.hasPassword.observe(viewLifecycleOwner, {
            passwordEnableSwitch?.isChecked = it
        })
        passwordEnableSwitch?.setOnCheckedChangeListener { _, b ->
            if(b) {
                /**
                 * Set password
                 */
                animatePasswordFields(arrayListOf(*passwordFields) , isEnabled = true)
                // The biometric controls appear only when the device reports it can authenticate
                // right now.
                if (BiometricManager.from(context!!).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
                    biometricSwitch?.visibility = View.VISIBLE
                    biometricText?.visibility = View.VISIBLE
                }
            } else {
                /**
                 * Remove password
                 */
                viewModel.enablePassword(false)
                viewModel.setBiometricSensor(false)
                animatePasswordFields(arrayListOf(*passwordFields), isEnabled = false)
                biometricText?.visibility = View.GONE
                biometricSwitch?.visibility = View.GONE
            }
        }

        saveButton?.setOnClickListener {
            val pw = password?.text.toString()
            val pwAgain = passwordAgain?.text.toString()
            val pwReminder = passwordReminder?.text.toString()
            // The enable switch decides which branch runs. !! throws if the switch is missing from
            // the layout.
            if (passwordEnableSwitch?.isChecked!!) {
                // The password is stored only when the callback reports success with no error
                // message. Password, reminder and biometric flag are written in that order before
                // navigating back. Otherwise the message is shown and the screen stays.
                viewModel.checkPasswordIsCorrect(context!!, pw, pwAgain) { isCorrect, errorMsg ->
                    if (isCorrect && errorMsg == null) {
                        viewModel.setPassword(pw)
                        viewModel.setPasswordReminder(pwReminder)
                        Log.e("is correct:->", isCorrect.toString())
                        viewModel.setBiometricSensor(biometricSwitch?.isChecked!!)
                        findNavController().popBackStack()
                    } else {
                        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show()
                    }
                }
                Log.e("biometric status->", biometricSwitch?.isChecked!!.toString())
            } else {
                if (!passwordEnableSwitch?.isChecked!!) {
                    /*
                    * Disable password
                     */
                    viewModel.setPassword("")
                    viewModel.setPasswordReminder("")
                    viewModel.setBiometricSensor(false)
                    findNavController().popBackStack()
                }
            }
        }




        setActionBar()


        return view
    }


    internal fun biometricDialog() {
        // The prompt is shown only on API 28 (P) and higher. On older versions nothing happens and
        // the switch keeps the state the click gave it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val bioPromptDialog = BiometricPromptDialogManager.getDialog( activity!!, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    // Each result is moved to the main dispatcher before it touches the switch,
                    // because view changes must run on the main thread.
                    GlobalScope.launch {
                        withContext(Dispatchers.Main) {
                            biometricSwitch?.isChecked = false
                        }
                    }
                }

                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    // Each rejected attempt unchecks the switch, and a later success in the same
                    // prompt checks it again.
                    GlobalScope.launch {
                        withContext(Dispatchers.Main) {
                            biometricSwitch?.isChecked = false
                        }
                    }
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    GlobalScope.launch {
                        withContext(Dispatchers.Main) {
                            biometricSwitch?.isChecked = true
                        }
                    }
                }

            })
            // The prompt text comes from BiometricPromptDialogManager, and the callback above
            // decides the final switch state.
            bioPromptDialog.authenticate(BiometricPromptDialogManager.getPromptInfo(context!!))
        }
    }



    /**
     * translationY sets an absolute offset, so repeated toggles move each field to one height
     * below its layout position, not further. Alpha goes to 1 or 0 over 300 ms. Visibility is
     * applied only when the animation ends, and setListener replaces any earlier listener on that
     * view's animator.
     */
    private fun animatePasswordFields(viewArray: ArrayList< TextInputLayout?>, isEnabled: Boolean) {
        for (v in viewArray) {
            v?.animate()?.translationY(v.height.toFloat())?.alpha(if (isEnabled) 1f else 0f)?.setDuration(300L)
                ?.setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        v.visibility = if (isEnabled) View.VISIBLE else View.GONE
                    }
                })
        }
    }


    /**
     * The title is set here as well as in onCreateView. getString works at this point because
     * super.onAttach has attached the context.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        setActionBar()
    }


     /**
      * This is plain string equality, so two nulls count as equal. Callers always pass non-null
      * strings.
      */
     internal fun isSame(pw : String?, pwAgain : String?) : Boolean {
        return pw == pwAgain
    }


    /**
     * The cast throws ClassCastException if the host activity is not MainActivity. The toolbar's
     * custom view gets its settings icon hidden and its title text shown with the protection
     * label.
     */
    private fun setActionBar() {
        val supportActionBar =
            (activity as MainActivity).supportActionBar
        val customView = supportActionBar?.customView
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        customView?.findViewById<ImageView>(R.id.settingsIcon)?.visibility = View.GONE
        val pwText = customView?.findViewById<TextView>(R.id.myCustomToolbarText)
        pwText?.visibility = View.VISIBLE
        pwText?.text = getString(R.string.app_settings_protection)

    }
}
