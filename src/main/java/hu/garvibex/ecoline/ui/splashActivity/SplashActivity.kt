/*
 * Shows a full-screen splash for 1.5 seconds, then opens either the lock screen or the main screen
 * and closes itself. On a run where the device type flag is not yet set, it imports device types
 * from a CSV in the background alongside the timer, so the next screen may open before the import
 * ends. It also calls DeleteUnfinishedDevice.deleteUnsavedDevice. The target screen comes from
 * SplashScreenViewModel's password check, which is observed before the delayed launch reads it.
 */
package hu.garvibex.ecoline.ui.splashActivity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.garvibex.elapilibrary.services.ELApiService
import hu.garvibex.ecoline.R
import hu.garvibex.ecoline.activities.MainActivity
import hu.garvibex.ecoline.helpers.CSVFile
import hu.garvibex.ecoline.helpers.DeviceTypeHelper
import hu.garvibex.ecoline.managers.SharedPreferenceHelper
import hu.garvibex.ecoline.services.DeleteUnfinishedDevice
import hu.garvibex.ecoline.ui.lockScreen.LockScreenActivity
import hu.garvibex.ecoline.utils.SharedPrefKeys
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SplashActivity : AppCompatActivity() {
    private lateinit var viewModel: SplashScreenViewModel
    /**
     * Created on the main thread, so the Handler posts the delayed launch to the main looper.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_splash)
        ELApiService.init(applicationContext)
        // The device type table is filled from the models.csv asset once; the flag marks it filled.
        val prefs = SharedPreferenceHelper.defaultPrefs(applicationContext)
        if (!prefs.getBoolean(SharedPrefKeys.DEVICE_TYPE_DATABASE, false)) {
            GlobalScope.launch {
                val csvFile = CSVFile(application)
                DeviceTypeHelper.getDeviceTypeFromFile(csvFile.readCSV()).forEach { csvFile.deviceTypeRepository.insertDeviceType(it) }
                // The flag is set only after every row is inserted, so if the process dies midway,
                // the import runs again on the next launch.
                prefs.edit().putBoolean(SharedPrefKeys.DEVICE_TYPE_DATABASE, true).apply()
            }
        }
        // Default target, used if the observer has not run by the time the launch fires.
        var opentarget : Class<*> = MainActivity::class.java
        viewModel = ViewModelProvider(this).get(SplashScreenViewModel::class.java)
        // hasPassword returns LiveData that already holds a value, so this observer fires as soon
        // as the activity is started, well before the 1500 ms delay ends.
        viewModel.hasPassword().observe(this, Observer {
            opentarget = if(it){
                LockScreenActivity::class.java
            }else{
                MainActivity::class.java
            }
        })

        DeleteUnfinishedDevice.deleteUnsavedDevice(this,this)

        // The launch reads opentarget when it runs, not when it is posted. finish() keeps the
        // splash out of the back stack. A splash destroyed before then (back, rotation) drops it.
        handler.postDelayed({
            startActivity(Intent(this, opentarget))
            finish()
        }, 1500)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A null token removes every callback and message on this handler, here only the pending
        // launch.
        handler.removeCallbacksAndMessages(null)
    }
}
