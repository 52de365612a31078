package hu.garvibex.ecoline.ui.registerDeviceStepOne

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import hu.garvibex.ecoline.databases.repositories.DeviceRepository
import hu.garvibex.ecoline.models.DeviceModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class RegisterDeviceStepOneViewModel(application: Application) : AndroidViewModel(application) {

    private val deviceRepository: DeviceRepository

    init {
        deviceRepository = DeviceRepository(application)
    }

    /**
     * The insert runs on the IO dispatcher, and this method returns when it has completed, so step
     * two finds the device.
     */
    fun addDevice(deviceModel: DeviceModel) {
        //DONT USE GlobalScope, IT´S NOT RECOMMENDED, CREATE JOB AND USE LIFECYCLE VIEWMODEL SCOPE
        runBlocking {
            withContext(Dispatchers.IO) {
                deviceRepository.insertDevice(deviceModel)

            }
        }
    }
}
