package hu.garvibex.ecoline.activities

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import com.droidnet.DroidNet
import com.garvibex.elapilibrary.services.ELApiService
import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.helpers.MyContextWrapper
import hu.garvibex.ecoline.managers.SharedPreferenceHelper
import java.util.Locale

/**
 * Hosts the main navigation graph (start destination: the start controller, which opens Add device
 * or the device container). The action bar carries the custom toolbar view; the fragments of the
 * graph show or hide its settings icon and title themselves.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var navController: NavController
    private lateinit var appBarConfiguration: AppBarConfiguration

    companion object {
        /**
         * The fragment of the main graph that is on screen, set by the fragments through
         * currentFragment(). NotificationService reads it to know whether DeviceContainer (whose
         * pages update themselves from the "STATUS" broadcast) is showing. It is null while this
         * activity is not in the foreground.
         */
        var currentFragment: Fragment? = null
            private set

        fun currentFragment(fragment: Fragment?) {
            MainActivity.currentFragment = fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The action bar comes from the theme, so the custom view can be set before the content:
        // the fragments created while the layout is inflated already find it in onAttach.
        toolbarUI()

        setContentView(R.layout.activity_main)

        // Started from a notification the splash screen is skipped, so the API client and the
        // connectivity watcher are set up here too.
        ELApiService.init(applicationContext)
        DroidNet.init(applicationContext)

        val prefs: SharedPreferences = SharedPreferenceHelper.defaultPrefs(applicationContext)
        // Falls back to "en" when no language has been saved yet.
        val savedLanguage: String = prefs.getString("LANGUAGE", "en")!!
        val locale = Locale(savedLanguage)
        Locale.setDefault(locale)

        // Works on a copy so the live configuration object is not changed in place.
        val config = Configuration(resources.configuration)
        config.setLocale(locale)
        baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)

        // Taken from the NavHostFragment itself: findNavController(id) fails in onCreate when the
        // host is a FragmentContainerView, this works with it and with a <fragment> tag.
        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        navController = navHostFragment.navController

        // The start controller, the device container and Add device (the first screen while no
        // device is stored) are the top of the app: no up arrow there.
        appBarConfiguration = AppBarConfiguration.Builder(
            R.id.nav_start_controller, R.id.nav_device_container, R.id.nav_add_device
        ).build()
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    /**
     * The menu item ids are the ids of the destinations (Add device, Settings, About), so the
     * selected item is opened by its id.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return NavigationUI.onNavDestinationSelected(item, navController)
                || super.onOptionsItemSelected(item)
    }

    // Back on a top screen leaves the app: below it is only the start controller, which forwards again.
    override fun onBackPressed() {
        if (navController.currentDestination?.id in appBarConfiguration.topLevelDestinations) finish() else super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        return navController.navigateUp() || super.onSupportNavigateUp()
    }

    override fun attachBaseContext(newBase: Context) {
        // Runs before onCreate, so the wrapped context applies the chosen language from the first
        // inflation.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, MyContextWrapper.getLanguageCode(newBase)))
    }

    override fun onResume() {
        super.onResume()
        // Back in the foreground: the fragment on screen is the current one again (its
        // onCreateView does not run again when only the activity is resumed).
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
        navHostFragment?.childFragmentManager?.let {
            currentFragment(it.primaryNavigationFragment ?: it.fragments.lastOrNull())
        }
    }

    override fun onPause() {
        super.onPause()
        // While paused no page listens to the "STATUS" broadcast, so NotificationService has to
        // update the stored device itself.
        currentFragment(null)
    }

    private fun toolbarUI() {
        supportActionBar?.setHomeButtonEnabled(true)
        // setDisplayOptions with a single flag clears all other display flags (the title too, the
        // custom view shows it), so home is turned back on below. The up arrow is shown by the
        // navigation controller on the destinations below the top level.
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setDisplayShowCustomEnabled(true)
        supportActionBar?.setCustomView(R.layout.custom_toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }
}
