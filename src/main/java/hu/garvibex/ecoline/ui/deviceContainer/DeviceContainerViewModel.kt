/*
 * Serves device data from a DeviceRepository to a pager screen and tracks which page is shown.
 * Each read of devices or devicesSimple calls the repository again, and updates run in
 * GlobalScope. The page index is stored in ViewPagerHelper.currentPosition, so any screen using
 * that helper sees the same value.
 */
package hu.garvibex.ecoline.ui.deviceContainer

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import hu.garvibex.ecoline.databases.repositories.DeviceRepository
import hu.garvibex.ecoline.helpers.ViewPagerHelper
import hu.garvibex.ecoline.models.DeviceModel

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DeviceContainerViewModel(application: Application) : AndroidViewModel(application) {
    private val deviceRepository: DeviceRepository = DeviceRepository(application)

    val devices: LiveData<List<DeviceModel>>
        get() = deviceRepository.getAllDevice()

    val devicesSimple: List<DeviceModel>
        get() = deviceRepository.getAllDeviceSimple()

    fun getDeviceByHwID(hwId: String): DeviceModel {
        // The !! throws NullPointerException when no device matches hwId.
        return deviceRepository.getDeviceById(hwId = hwId)!!
    }

    fun updateDevice(deviceModel: DeviceModel) {
        // The launch does not wait, so the update may finish after this method returns.
        GlobalScope.launch {
            deviceRepository.updateDevice(deviceModel)
        }
    }

    fun adapterPosition(): MutableLiveData<Int> {
        return ViewPagerHelper.currentPosition
    }

    fun setAdapterPosition(position: Int) {
        ViewPagerHelper.currentPosition.value = position
    }
}
