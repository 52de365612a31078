/*
 * Serves the single-notification screen with lookups of a device, a notification and a readable
 * device-type name, querying directly on the caller's thread, on the IO dispatcher, or by blocking
 * the caller.
 */
package hu.garvibex.ecoline.ui.notificationSingle

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import hu.garvibex.ecoline.databases.repositories.DeviceRepository
import hu.garvibex.ecoline.databases.repositories.DeviceTypeRepository
import hu.garvibex.ecoline.databases.repositories.NotificationRepository
import hu.garvibex.ecoline.models.DeviceModel
import hu.garvibex.ecoline.models.NotificationModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class NotificationSingleViewModel(application: Application) : AndroidViewModel(application) {
    //get repository
    private val notificationRepository = NotificationRepository(application)
    private val deviceRepository = DeviceRepository(application)
    private val deviceTypeRepository = DeviceTypeRepository(application)

    fun getDeviceByHwId(hwId: String): DeviceModel? {
        return deviceRepository.getDeviceById(hwId = hwId)
    }

    suspend fun getNotificationById(id: Int): NotificationModel? {
        var result: NotificationModel? = NotificationModel()
        // The placeholder model is always replaced, so the result is whatever the repository
        // returns, including null; the second query serves only the log line.
        withContext(Dispatchers.IO) {
            result = notificationRepository.getSingleNotification(id)
            Log.e("selected noti->", notificationRepository.getSingleNotification(id).toString())
        }
        return result
    }

    fun getNicePhoneName(phoneCode: String): String? {
        //initially empty, filled in before returning
        var resultString = ""
        //getting name, waiting for the lookup
        runBlocking {
            // runBlocking holds the calling thread until this lookup finishes, and if no type
            // matches or it has no fullName, the code itself comes back unchanged.
            val deviceType = deviceTypeRepository.getByShortName(phoneCode)
            //setting local val
            resultString = deviceType?.fullName ?: phoneCode
            Log.e("getNicePhoneName->", resultString)
        }

        return resultString
    }
}
