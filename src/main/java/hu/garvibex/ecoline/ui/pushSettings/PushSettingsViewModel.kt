/*
 * Loads a device from the local repository and fetches its push settings from the API for the push
 * settings screen. getPushSettings returns an empty LiveData at once and fills it later from the
 * API callback. Failures are handled here: the view model dismisses the dialog the fragment passed
 * in through setDialog and reports the errors through ErrorNameHandle.
 */
package hu.garvibex.ecoline.ui.pushSettings

import android.app.Activity
import android.app.Application
import android.app.Dialog

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.garvibex.elapilibrary.models.ELAuthenticationCredentials
import com.garvibex.elapilibrary.services.ELApiService

import hu.garvibex.ecoline.databases.repositories.DeviceRepository
import hu.garvibex.ecoline.enums.AppInfoParams
import hu.garvibex.ecoline.helpers.ErrorNameHandle
import hu.garvibex.ecoline.helpers.PhoneInfo
import hu.garvibex.ecoline.managers.AndroidAppIDManager
import hu.garvibex.ecoline.models.DeviceModel
import hu.garvibex.ecoline.models.PushSetting

class PushSettingsViewModel(application: Application) : AndroidViewModel(application) {

    private var activity: Activity? = null
    private var dialog: Dialog? = null
    private val deviceRepository = DeviceRepository(application)

    fun getDevice(hwId:String): DeviceModel? {
       return deviceRepository.getDeviceById(hwId = hwId)
    }

    internal fun setActivity(activity: Activity) {
        this.activity = activity
    }
    internal  fun setDialog(dialog:Dialog?){
        this.dialog = dialog
    }
    /**
     * Returns null for a null device, so callers must check before observing; otherwise the result
     * has no value until the callback runs.
     */
    fun getPushSettings(deviceModel: DeviceModel?): MutableLiveData<ArrayList<PushSetting>>? {
        if (deviceModel == null)
        {
           return null
        }

        val res: MutableLiveData<ArrayList<PushSetting>> =
            MutableLiveData<ArrayList<PushSetting>>()

        val credential = ELAuthenticationCredentials(deviceModel.hardwareId,AndroidAppIDManager.getAppID(getApplication()),PhoneInfo.getDeviceInfo(
            AppInfoParams.MODEL
        ))
        ELApiService.getPushSettings(credential) { settings, errors ->

            if(settings != null && settings.size>0 && (errors == null || errors.size == 0)){
                val settingsArray = ArrayList<PushSetting>()
                for (setting in settings){
                   settingsArray.add(PushSetting.createPushSettingModel(setting))
                }
                res.value = settingsArray
                }else{
                dialog?.dismiss()
                ErrorNameHandle.getErrorName(getApplication(),errors)
            }


        }
        return res
    }
}
