/*
 * Backs the single device screen by reading a device and its notifications by hardware id through
 * the device and notification repositories, writing device edits back, and counting unseen
 * notifications. getSingleDeviceAsLive loads the device once into one shared LiveData, so
 * observers see only what the latest call loaded, and later database changes reach them only if it
 * is called again.
 */
package hu.garvibex.ecoline.ui.singleDevice

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import hu.garvibex.ecoline.databases.repositories.DeviceRepository
import hu.garvibex.ecoline.databases.repositories.NotificationRepository
import hu.garvibex.ecoline.models.DeviceModel
import hu.garvibex.ecoline.models.NotificationModel

class SingleDeviceViewModel(application: Application) : AndroidViewModel(application) {
    private val deviceRepository = DeviceRepository(application)
    private val notificationRepository = NotificationRepository(application)
    private val deviceLiveData = MutableLiveData<DeviceModel>()

    /**
     * The !! throws if the repository gives back null for this id.
     */
    internal fun getListByDevice(hwId: String): LiveData<List<NotificationModel>>{
        return notificationRepository.getNotificationByDevice(hwId)!!
    }

    /**
     * Nullable, so callers must handle a missing device.
     */
    internal fun getSingleDevice(hwId: String): DeviceModel?{
        return deviceRepository.getDeviceById(hwId = hwId)
    }

    /**
     * Runs the lookup on the calling thread and sets value, which must be done on the main thread;
     * a null device is passed on as null.
     */
    internal fun getSingleDeviceAsLive(hwId: String): MutableLiveData<DeviceModel>{
        val device = deviceRepository.getDeviceById(hwId = hwId)
        Log.e("device from viewmodel->", device.toString())
        deviceLiveData.value = device
        return deviceLiveData
    }

    fun updateDevice(deviceModel: DeviceModel){
        deviceRepository.updateDevice(deviceModel)
    }

    /**
     * Counts entries whose isSeen is false, for example three notifications with one seen gives 2,
     * and an empty list gives 0; each call returns a new LiveData already holding the count.
     */
    fun getUnseenNotificationCount(list: ArrayList<NotificationModel>): MutableLiveData<Int>{
        val returnnumber = MutableLiveData<Int>()
        var thenumber = 0

        list.forEach {
            if(!it.isSeen){
                thenumber++
            }
        }
        returnnumber.value = thenumber
        return returnnumber
    }

    fun getAllDeviceSimple(): List<DeviceModel>{
        return deviceRepository.getAllDeviceSimple()
    }

}
