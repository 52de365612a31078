package hu.garvibex.ecoline.ui.registerDeviceStepOne

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import hu.garvibex.ecoline.databases.repositories.DeviceRepository
import hu.garvibex.ecoline.models.DeviceModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RegisterDeviceStepOneViewModel(application: Application) : AndroidViewModel(application) {

    private val deviceRepository: DeviceRepository

    init {
        deviceRepository = DeviceRepository(application)
    }

    /**
     * The insert runs on the IO dispatcher, and this method returns before it completes. The
     * launched work is not cancelled when this ViewModel is cleared.
     */
    fun addDevice(deviceModel: DeviceModel) {
        //DONT USE GlobalScope, IT´S NOT RECOMMENDED, CREATE JOB AND USE LIFECYCLE VIEWMODEL SCOPE
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                deviceRepository.insertDevice(deviceModel)

            }
        }
    }
}
