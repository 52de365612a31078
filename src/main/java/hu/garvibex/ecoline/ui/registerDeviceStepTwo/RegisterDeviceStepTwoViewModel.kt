package hu.garvibex.ecoline.ui.registerDeviceStepTwo

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import hu.garvibex.ecoline.databases.repositories.DeviceRepository
import hu.garvibex.ecoline.models.DeviceModel

class RegisterDeviceStepTwoViewModel(application: Application): AndroidViewModel(application) {
    private val deviceRepository = DeviceRepository(application)

    fun updateDevice(deviceModel: DeviceModel) {
        deviceRepository.updateDevice(deviceModel)
    }
    /**
     * Looks the device up by hwId synchronously and returns the result directly to the caller.
     */
    fun getDeviceByHwId(hwId: String): DeviceModel {
        return deviceRepository.getDeviceById(hwId = hwId)!!
    }

}
