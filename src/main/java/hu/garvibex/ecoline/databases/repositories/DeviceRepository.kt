package hu.garvibex.ecoline.databases.repositories

import android.app.Application
import androidx.lifecycle.LiveData
import hu.garvibex.ecoline.databases.ELRoomDatabase
import hu.garvibex.ecoline.databases.daos.DeviceDAO
import hu.garvibex.ecoline.models.DeviceModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.doAsync

class DeviceRepository(application: Application) {

    private var deviceDAO: DeviceDAO
    // Observed LiveData will notify the observer when the data has changed.
    private val allDevice: LiveData<List<DeviceModel>>

    init {
        val db = ELRoomDatabase.getDatabase(application.applicationContext)
        deviceDAO = db.deviceDAO()!!
        allDevice = deviceDAO.getAllDevice()
    }

    // Looks a device up either by id or by hardware id; exactly one of them must be given.
    fun getDeviceById(
        id : Int = -1,
        hwId: String = ""
    ): DeviceModel? {
        when {
            id != -1 && hwId == "" -> {
                return deviceDAO.getDevice(id)
            }
            hwId != "" && id == -1 -> {
                return deviceDAO.getDeviceByHwId(hwId)
            }
            else -> {
            // Both selectors given, or neither, returns null instead of choosing one of them.
            return null
            }
        }
    }

    fun insertDevice(deviceModel: DeviceModel) {
        // Waits for the row, so a lookup straight after finds it. A device already stored keeps
        // its id, so its row is overwritten instead of a second one added.
        doAsync {
            deviceModel.id = getDeviceById(hwId = deviceModel.hardwareId)?.id ?: deviceModel.id
            deviceDAO.addDevice(deviceModel)
        }.get()
    }

    fun updateDevice(deviceModel: DeviceModel) {
        // The caller cannot wait for this update or see it fail.
        GlobalScope.launch {
            withContext(Dispatchers.IO){
                deviceDAO.updateDevice(deviceModel)
            }
        }
    }

    /**
     * Unlike insert and update, this suspends until the delete has finished.
     */
    suspend fun deleteDevice(deviceModel: DeviceModel) {
        withContext(Dispatchers.IO) {
            deviceDAO.deleteDevice(deviceModel)
        }
    }

    fun getAllDevice(): LiveData<List<DeviceModel>> {
        return deviceDAO.getAllDevice()
    }

    /**
     * Reads on the calling thread, without switching to IO.
     */
    fun getAllDeviceSimple(): List<DeviceModel> {
        return deviceDAO.getAllDeviceSimple()
    }
}
