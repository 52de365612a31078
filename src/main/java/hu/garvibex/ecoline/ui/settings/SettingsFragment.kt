/*
 * Shows the settings screen, which offers a language picker and an entry into the password
 * settings screen. onCreateView inflates the layout, reads the stored language, password and
 * biometric preferences once, and wires the click and spinner listeners. A spinner choice goes to
 * the view model, and its language observer applies the new locale and restarts MainActivity.
 * Opening the password settings requires the stored password or a biometric check, and a failed
 * biometric prompt falls back to the password dialog. The wrong-attempt counter is shared by both
 * password dialogs.
 */
package hu.garvibex.ecoline.ui.settings

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatSpinner
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController

import com.google.android.material.textfield.TextInputEditText

import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.activities.MainActivity
import hu.garvibex.ecoline.dialogs.BiometricPromptDialogManager
import hu.garvibex.ecoline.dialogs.PasswordDialog
import hu.garvibex.ecoline.helpers.LanguageHelper
import hu.garvibex.ecoline.managers.SharedPreferenceHelper

import java.util.ArrayList
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsFragment : Fragment() {

    /**
     * Created in onCreateView, scoped to this fragment, and holds the language LiveData that the
     * observer reacts to.
     */
    private lateinit var viewModel: SettingsViewModel
    private var languageSpinner: AppCompatSpinner? = null
    private var passwordArrow: ImageView?= null
    private var passwordTitel: TextView?= null

    /**
     * Counts wrong password entries across both password dialogs and is reset to 0 on a correct
     * entry. For example, attempts 1 to 3 show the warning and raise it to 3, and a fourth wrong
     * entry shows the stored reminder. The counter then stops rising while a reminder exists, but
     * keeps rising if the reminder is empty.
     */
    var counter = 0


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        viewModel = ViewModelProvider(this).get(SettingsViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_settings, container, false)

        MainActivity.currentFragment(this)

        //findViewById
        languageSpinner = root.findViewById(R.id.settingsLanguageSpinner)
        passwordTitel = root.findViewById(R.id.settingsPasswordTitle)
        passwordArrow = root.findViewById(R.id.settingsPasswordArrow)
        //Adapters

        languageSpinner?.adapter = ArrayAdapter(context!!, android.R.layout.simple_list_item_1, getLanguages())

        //Spinner Actual values
        val lang = SharedPreferenceHelper.defaultPrefs(context!!).getString("LANGUAGE", "en")!!
        // Selects the spinner row whose text equals the display name of the stored code, which
        // defaults to en. Row positions follow the order that getLanguages returns.
        languageSpinner?.setSelection(getLanguages().indexOf(LanguageHelper.getFullLanguageName(context!!,lang)))


        //Password check
        val views = listOf(passwordArrow, passwordTitel)
        // These values are read once per view creation, so the click listeners use these snapshots
        // until the view is rebuilt.
        val hasPassword =  SharedPreferenceHelper.defaultPrefs(context!!).getBoolean("HAS_PASSWORD", false)
        val pw =  SharedPreferenceHelper.defaultPrefs(context!!).getString("PASSWORD", "")!!

        //Biometric Sensor
        val isSensorPresent = SharedPreferenceHelper.defaultPrefs(context!!).getBoolean("BIOMETRIC_SENSOR", false)

        // The title and the arrow get the same listener, and a view missing from the layout is
        // skipped.
        views.forEach {
            it?.let {view ->
                view.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(p0: View?) {
                        // A password without a sensor opens the password dialog. A present sensor
                        // opens the biometric prompt whether or not a password is set. With
                        // neither, navigation happens directly.
                        if (hasPassword && !isSensorPresent) {
                            //passwordDialog
                            PasswordDialog.passwordDialog(activity!!, object : PasswordDialog.Companion.OnPasswordDialogCheck {
                                        override fun onPasswordDialog(text: String, dialog: Dialog?, view: View?) {
                                            if (pw == text) {
                                                dialog?.dismiss()
                                                counter = 0
                                                findNavController().navigate(R.id.nav_settings_password)
                                            } else {
                                                (view as TextInputEditText).setText("", TextView.BufferType.EDITABLE)
                                                val reminder = SharedPreferenceHelper.defaultPrefs(context!!)
                                                        .getString("PASSWORD_REMINDER", "")
                                                // The reminder is shown only after three counted
                                                // failures and only when one was saved; otherwise
                                                // the generic warning is shown and the count goes
                                                // up.
                                                if (counter >= 3 && reminder!!.isNotEmpty()) {
                                                    Toast.makeText(context, reminder, Toast.LENGTH_SHORT).show()
                                                } else {
                                                    Toast.makeText(context, getString(R.string.wrong_password_warning), Toast.LENGTH_SHORT).show()
                                                    counter++
                                                }
                                            }
                                        }
                                    }, true
                            )
                            //biometric dialog
                        } else if (isSensorPresent) {
                            biometricDialog()
                        } else {
                            findNavController().navigate(R.id.nav_settings_password)
                        }


                    }

                })
            }
        }


        //On Spinner Select
        languageSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, p3: Long) {
                val selectedLanguage= adapterView?.getItemAtPosition(position).toString()
                // Passes the code that LanguageHelper maps from the shown name. The spinner can
                // also report the initial selection, which the observer's preference check then
                // ignores.
                viewModel.setLanguage(LanguageHelper.getLangCode(context!!, selectedLanguage))
                Log.e("selected language", adapterView?.getItemAtPosition(position).toString())
                adapterView?.getItemAtPosition(position).toString()
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {

            }
        }



        // Tied to the view lifecycle, so it stops with the view. It acts only when the value
        // differs from the stored LANGUAGE, so choosing the current language does not restart the
        // activity.
        viewModel.language.observe(viewLifecycleOwner, Observer {
            Log.e("changed", it.toString())
            val pref = SharedPreferenceHelper.defaultPrefs(context!!).getString("LANGUAGE", "en")
            if (it != pref){
                Log.e("changed new pw", it.toString())
                changeAndSaveLanguage(LanguageHelper.getLangCode(context!!, it.toString()))
            }



        })

        // Also called from onAttach, and both calls require the host activity to be a
        // MainActivity.
        setActionBar()



        return root
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        setActionBar()

    }

    /**
     * The order here fixes the spinner positions: Hungarian at 0 and English at 1.
     */
    private fun getLanguages():ArrayList<String>{
        val list = ArrayList<String>()
        list.add(getString(R.string.app_settings_language_hungarian))
        list.add(getString(R.string.app_settings_language_english))

        return list
    }


    /**
     * Does nothing below API 28. On an authentication error, such as the user dismissing the
     * prompt, it offers the password dialog instead. A successful check navigates to the password
     * settings.
     */
    fun biometricDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val authCallback = object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    // Moves to the main dispatcher before touching dialogs, toasts or navigation.
                    GlobalScope.launch {
                        withContext(Dispatchers.Main) {
                            // The prompt belongs to the activity, so it may answer after this screen is gone.
                            if (!isAdded) return@withContext
                            // Reads the password again here, so this fallback checks the value
                            // stored at the time of the error, not the snapshot from onCreateView.
                            val pw = SharedPreferenceHelper.defaultPrefs(context!!).getString("PASSWORD", "")!!
                            PasswordDialog.passwordDialog(activity!!, object : PasswordDialog.Companion.OnPasswordDialogCheck {
                                        override fun onPasswordDialog(text: String, dialog: Dialog?, view: View?) {
                                            if (pw == text) {
                                                dialog?.dismiss()
                                                counter = 0
                                                findNavController().navigate(R.id.nav_settings_password)
                                            } else {
                                                (view as TextInputEditText).setText("", TextView.BufferType.EDITABLE)
                                                val reminder = SharedPreferenceHelper.defaultPrefs(context!!)
                                                        .getString("PASSWORD_REMINDER", "")
                                                if (counter >= 3 && reminder!!.isNotEmpty()) {
                                                    Toast.makeText(context, reminder, Toast.LENGTH_SHORT).show()
                                                } else {
                                                    Toast.makeText(context, getString(R.string.wrong_password_warning), Toast.LENGTH_SHORT).show()
                                                    counter++
                                                }
                                            }
                                        }
                                    }, true
                            )
                        }
                    }

                }

                // A single unrecognised attempt takes no action, and the prompt stays open for
                // another try.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    GlobalScope.launch {
                        withContext(Dispatchers.Main) {
                            // Same guard as the error path, because navigation needs an attached
                            // fragment.
                            if (!isAdded) return@withContext
                            findNavController().navigate(R.id.nav_settings_password)

                        }
                    }
                }
            }

            // The prompt is created from the activity, and its prompt info comes from
            // BiometricPromptDialogManager.
            val biomerick = BiometricPromptDialogManager.getDialog(activity!!, authCallback)
            //Shows the biometric prompt
            biomerick.authenticate(BiometricPromptDialogManager.getPromptInfo(context!!))
        }
    }


    //Restarts MainActivity so the new locale is applied
    private fun refreshTheme() {
        (activity as MainActivity).finish()
        // Finishes the current MainActivity and then starts a new one, so every view is inflated
        // again under the new locale. The LANGUAGE extra is handed to the new instance.
        startActivity(Intent(context, MainActivity::class.java).putExtra("LANGUAGE", "set"))
    }


    /**
     * Builds the locale from the LANGUAGE preference, defaulting to en, and makes it the JVM
     * default. It then writes it into this context's resources and restarts the activity, in that
     * order, so the new activity starts with the updated configuration.
     */
    private fun changeAndSaveLanguage(languageCode: String) {
        val languageToLoad = SharedPreferenceHelper.defaultPrefs(context!!).getString("LANGUAGE","en")!!
        val locale = Locale(languageToLoad)
        Locale.setDefault(locale)
        // Copies the current configuration so that only the locale changes.
        val config = Configuration(resources.configuration)
        config.setLocale(locale)

            context!!.resources.updateConfiguration(config, context!!.resources.displayMetrics)
            refreshTheme()
    }

    /**
     * Turns on the home button, hides the custom toolbar's settings icon and shows the settings
     * title. When the action bar has no custom view, only the home-button flags change.
     */
    private fun setActionBar(){
        val actionBar = (activity as MainActivity).supportActionBar
        val customView = actionBar?.customView

        actionBar?.setHomeButtonEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)


        val icon = customView?.findViewById<ImageView>(R.id.settingsIcon)
        icon?.visibility  = View.GONE

        val text = customView?.findViewById<TextView>(R.id.myCustomToolbarText)
        text?.visibility = View.VISIBLE
        text?.text = getString(R.string.app_settings_title)

    }
}
