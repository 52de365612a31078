/*
 * Hosts the device settings screen. onCreate sets up a toolbar with a custom layout, initialises
 * ELApiService, applies the language saved in preferences and starts the device settings
 * navigation graph. When the launching intent carries "hwId", the graph receives the intent extras
 * as start arguments. attachBaseContext and onResume wrap and refresh localisation through
 * MyContextWrapper. Whichever fragment last reported itself through the companion's
 * currentFragment decides whether Up closes the activity.
 */
package hu.garvibex.ecoline.ui.deviceSettingsActivity

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.findNavController
import com.garvibex.elapilibrary.services.ELApiService
import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.helpers.MyContextWrapper
import hu.garvibex.ecoline.managers.SharedPreferenceHelper
import hu.garvibex.ecoline.ui.deviceSettings.DeviceSettingsFragment
import java.util.Locale

class DeviceSettingsActivity : AppCompatActivity() {

    private lateinit var navController: NavController
    /**
     * Stays null unless the intent extras contain "hwId". In that case the whole extras bundle is
     * kept, not just that key.
     */
    private var bundle: Bundle? = null

    companion object {
        /**
         * Shared by every instance of the activity. onSupportNavigateUp is its only reader here.
         */
        private var currentFragment: Fragment? = null

        /**
         * Replaces the shared fragment reference. Passing null clears it, so Up no longer finishes
         * the activity.
         */
        fun currentFragment(fragment: Fragment?) {
            DeviceSettingsActivity.currentFragment = fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_settings)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.let {
            it.setHomeButtonEnabled(true)
            it.setDisplayHomeAsUpEnabled(true)
        }

        ELApiService.init(applicationContext)
        toolbarUI()

        val prefs: SharedPreferences = SharedPreferenceHelper.defaultPrefs(applicationContext)
        // Falls back to "en" when no LANGUAGE entry has been saved.
        val savedLanguage: String = prefs.getString("LANGUAGE", "en")!!
        val locale = Locale(savedLanguage)
        Locale.setDefault(locale)

        // Copies the current configuration so that only the locale changes before it is pushed
        // into the base context's resources.
        val config = Configuration(resources.configuration)
        config.setLocale(locale)
        baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)

        // Must run after setContentView, because the nav host view lives in that layout.
        navController = this.findNavController(R.id.nav_host_device_settings_fragment)

        intent?.let { intent ->
            intent.extras?.let {
                if (it.containsKey("hwId")) {
                    bundle = it
                    Log.e("data->", it.toString())
                }
            }
        }

        // Without "hwId" the bundle is null, so the start destination gets no arguments.
        navController.setGraph(R.navigation.device_settings_navigation, bundle)
    }

    override fun onSupportNavigateUp(): Boolean {
        // finish() does not return early, so navigateUp still runs afterwards. Its result is what
        // this method returns.
        if (currentFragment is DeviceSettingsFragment) {
            finish()
        }
        return navController.navigateUp() || super.onSupportNavigateUp()
    }

    override fun attachBaseContext(newBase: Context) {
        // The wrap happens before super, so resources use the stored language code from the first
        // lookup.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, MyContextWrapper.getLanguageCode(newBase)))
    }

    override fun onResume() {
        super.onResume()
        MyContextWrapper.localizationUpdate(applicationContext)
    }

    private fun toolbarUI() {
        supportActionBar?.setHomeButtonEnabled(true)
        // setDisplayOptions replaces every flag with only DISPLAY_SHOW_CUSTOM. The calls after it
        // turn Up and home display back on.
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setDisplayShowCustomEnabled(true)
        supportActionBar?.setCustomView(R.layout.custom_toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.getCustomView()
    }
}
