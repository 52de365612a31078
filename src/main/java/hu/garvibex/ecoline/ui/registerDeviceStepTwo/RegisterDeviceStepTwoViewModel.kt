package hu.garvibex.ecoline.ui.registerDeviceStepTwo

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import hu.garvibex.ecoline.databases.repositories.DeviceRepository
import hu.garvibex.ecoline.models.DeviceModel

class RegisterDeviceStepTwoViewModel(application: Application): AndroidViewModel(application) {
    private val deviceRepository = DeviceRepository(application)

    fun updateDevice(deviceModel: DeviceModel) {
        // Waits for the row, as step two opens the device's page straight after, and the page
        // reads the device then and may store it back.
        deviceRepository.insertDevice(deviceModel)
    }
    /**
     * Looks the device up by hwId synchronously and returns the result directly to the caller.
     */
    fun getDeviceByHwId(hwId: String): DeviceModel {
        return deviceRepository.getDeviceById(hwId = hwId)!!
    }

}
