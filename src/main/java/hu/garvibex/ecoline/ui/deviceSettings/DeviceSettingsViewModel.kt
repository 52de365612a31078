/*
 * Backs the device settings screen with data from the device and notification repositories. The
 * device list is read once, when the ViewModel is built. Saves and deletes run as fire-and-forget
 * coroutines in GlobalScope, so they are not cancelled when the ViewModel is cleared.
 */
package hu.garvibex.ecoline.ui.deviceSettings

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import hu.garvibex.ecoline.databases.repositories.DeviceRepository
import hu.garvibex.ecoline.databases.repositories.NotificationRepository
import hu.garvibex.ecoline.helpers.ViewPagerHelper
import hu.garvibex.ecoline.models.DeviceModel
import hu.garvibex.ecoline.models.NotificationModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeviceSettingsViewModel(application: Application) :
    AndroidViewModel(application) {
    private val deviceRepository =
        DeviceRepository(
            application
        )
    private val notificationsRepository =
        NotificationRepository(application)
    /**
     * Loaded synchronously on the creating thread and never refreshed, so later saves or deletes
     * are not reflected here.
     */
    internal val allDevice: List<DeviceModel> = deviceRepository.getAllDeviceSimple()

    internal fun notificationList(hwId: String): LiveData<List<NotificationModel>> {
        // Throws NullPointerException if the repository returns null for this hwId.
        return notificationsRepository.getNotificationByDevice(hwId)!!
    }

    fun getDeviceById(hwId: String): DeviceModel {
        return deviceRepository.getDeviceById(hwId = hwId)!!
    }

    /**
     * Save a beállításokat a db-be az eszkozhöz
     */
    fun saveSettingsForDevice(deviceModel: DeviceModel) {
        GlobalScope.launch {
            // The update runs on the IO dispatcher.
            withContext(Dispatchers.IO) {
                Log.e("save dev", deviceModel.toString())
                deviceRepository.updateDevice(deviceModel)
            }
        }
    }

    /**
     * Eszköz törlése a fő szálon
     */
    fun deleteDevice(deviceModel: DeviceModel) {
        GlobalScope.launch {
            // The repository delete runs on the main thread.
            withContext(Dispatchers.Main) {
                deviceRepository.deleteDevice(deviceModel)
            }
        }
    }

    /**
     * Egy notification törlése
     */
    fun deleteNotification(notificationModel: NotificationModel) {
        GlobalScope.launch {
            // Runs on GlobalScope's default dispatcher.
            notificationsRepository.deleteNotification(notificationModel)
        }
    }

    /**
     * Beállítja a ViewPager aktuális pozícióját
     */
    fun setAdapterPosition(position: Int) {
        // postValue delivers later on the main thread, but assigning value takes effect at once,
        // so observers can see the processing flag before the new position.
        ViewPagerHelper.currentPosition.postValue(position)
        ViewPagerHelper.isSetPositionProcessing.value =
            true
    }
}
