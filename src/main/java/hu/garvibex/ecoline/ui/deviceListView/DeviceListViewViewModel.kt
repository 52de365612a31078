/*
 * Looks up a single device by hardware id through a DeviceRepository built from the application.
 * getDevice throws NullPointerException when nothing matches.
 */
package hu.garvibex.ecoline.ui.deviceListView

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import hu.garvibex.ecoline.databases.repositories.DeviceRepository
import hu.garvibex.ecoline.models.DeviceModel

class DeviceListViewViewModel(application: Application) : AndroidViewModel(application) {

    private val deviceRepository: DeviceRepository = DeviceRepository(application)

    fun getDevice(hwId: String): DeviceModel {
        return deviceRepository.getDeviceById(hwId = hwId)!!
    }
}
