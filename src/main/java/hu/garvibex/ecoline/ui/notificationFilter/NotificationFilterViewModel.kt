/*
 * Holds the chosen from and to dates as text in LiveData that the filter screen observes. It also
 * looks up a device name by hardware id on an IO thread.
 */
package hu.garvibex.ecoline.ui.notificationFilter

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import hu.garvibex.ecoline.databases.repositories.DeviceRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NotificationFilterViewModel(application: Application) : AndroidViewModel(application) {
    val getFromDate = MutableLiveData<String>()
    val getToDate = MutableLiveData<String>()
    val deviceRepository: DeviceRepository = DeviceRepository(application)

    fun setFromDate(data: String?) {
        // Null becomes the current time in milliseconds, so observers never receive null from
        // here.
        this.getFromDate.value = data ?: System.currentTimeMillis().toString()
    }

    fun setToDate(data: String) {
        this.getToDate.value = data
    }

    fun getDeviceName(hwId: String): MutableLiveData<String> {
        // Each call creates its own LiveData. An empty id is answered with "" without touching the
        // repository.
        val data = MutableLiveData<String>()
        if (hwId.isEmpty()) {
            data.postValue("")
            return data
        }


        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                // A missing device yields "". postValue may be called from this background thread.
                val deviceName = deviceRepository.getDeviceById(hwId = hwId)?.deviceName ?: ""
                data.postValue(deviceName)
            }
        }
        return data
    }
}
