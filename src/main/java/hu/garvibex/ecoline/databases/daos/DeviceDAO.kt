/*
 * Room generates the SQL behind this interface for the devices table. Listing queries sort by
 * createdAt descending, returned either as LiveData that re-emits when the table changes or as a
 * plain list read on the calling thread.
 */
package hu.garvibex.ecoline.databases.daos

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import hu.garvibex.ecoline.models.DeviceModel

@Dao
interface DeviceDAO {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addDevice(deviceModel: DeviceModel)

    /**
     * Returns the number of rows deleted, matched by primary key.
     */
    @Delete
    fun deleteDevice(deviceModel: DeviceModel): Int

    @Query("SELECT * FROM devices ORDER BY createdAt DESC")
    fun getAllDevice(): LiveData<List<DeviceModel>>


    @Query("SELECT * FROM devices ORDER BY createdAt DESC")
    fun getAllDeviceSimple(): List<DeviceModel>

    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun updateDevice(deviceModel: DeviceModel)

    /**
     * Returns null when no device has the given hwId.
     */
    @Query("SELECT * FROM devices WHERE hwId = :hwId")
    fun getDeviceByHwId(hwId: String): DeviceModel?

    @Query("SELECT * FROM devices WHERE deviceId = :id")
    fun getDevice(id: Int): DeviceModel
}
