/*
 * Wraps the device-type DAO from the app's Room database. Lookups by short name and inserts run on
 * the IO dispatcher, while the full list is read once at construction and served from memory
 * afterwards.
 */
package hu.garvibex.ecoline.databases.repositories

import android.app.Application
import hu.garvibex.ecoline.databases.ELRoomDatabase
import hu.garvibex.ecoline.databases.daos.DeviceTypeDAO
import hu.garvibex.ecoline.models.DeviceType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeviceTypeRepository(application: Application) {
    private var deviceTypeDAO : DeviceTypeDAO
    private val allDevice: List<DeviceType>

    init{
        val db = ELRoomDatabase.getDatabase(application.applicationContext)
        deviceTypeDAO = db.deviceTypeDao()!!
        // Read once, on the constructing thread; device types inserted later don't show up in this
        // list.
        allDevice = deviceTypeDAO.getAllDeviceType()
    }


    suspend fun getByShortName(shortName: String):DeviceType?{
        var m: DeviceType? = null
        withContext(Dispatchers.IO){
            m = deviceTypeDAO.getDeviceTypeByType(shortName)
        }
        return m
    }

    suspend fun insertDeviceType(deviceType: DeviceType) {
            withContext(Dispatchers.IO) {
                deviceTypeDAO.insert(deviceType)
            }
    }

    fun getAllDeviceType():List<DeviceType>{
        return allDevice
    }
}
