/*
 * Links the password screen to local storage and the remote service. Device lookups and writes go
 * through DeviceRepository. changePassword builds credentials from the app ID, the device's
 * hardware ID and the phone model, sends the new password through ELApiService, and reports the
 * outcome through a fresh LiveData.
 */
package hu.garvibex.ecoline.ui.changePassword

import android.app.Application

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

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChangePasswordViewModel(application: Application) : AndroidViewModel(application) {

    private val deviceRepository = DeviceRepository(application)

    fun getDeviceById(hwId: String) = deviceRepository.getDeviceById(hwId = hwId)

    fun updateDevice(deviceModel: DeviceModel){

        // GlobalScope keeps the write running after this ViewModel is cleared, which the fragment
        // relies on when it pops right after calling this.
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                deviceRepository.updateDevice(deviceModel)
            }
        }

    }

    fun changePassword(newPassword: String, hwId: String): MutableLiveData<Boolean> {

        // A new LiveData per call, so results from separate attempts never mix.
        val modifyPasswordSuccess = MutableLiveData<Boolean>()

        val credentials = ELAuthenticationCredentials()
        credentials.appId = AndroidAppIDManager.getAppID(getApplication())
        credentials.hardwareId = hwId
        credentials.phoneModelName = PhoneInfo.getDeviceInfo(AppInfoParams.MODEL)

        // A null error means success and emits true. A non-empty error list is passed to
        // ErrorNameHandle and emits false. An empty list emits nothing, which leaves the
        // fragment's timer to close the dialog.
        ELApiService.modifyPushSettings(credentials, null, newPassword) { error ->
            if(error == null){
                modifyPasswordSuccess.value = true
            }else if(error.size > 0){
                ErrorNameHandle.getErrorName(getApplication(), error)
                modifyPasswordSuccess.value = false
            }
        }
        return modifyPasswordSuccess
    }
}
