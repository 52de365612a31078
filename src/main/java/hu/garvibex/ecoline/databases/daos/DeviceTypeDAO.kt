/*
 * Room access to the deviceTypes table: rows are read in rowid order, a type lookup yields null
 * when absent, and an insert replaces any row with the same key.
 */
package hu.garvibex.ecoline.databases.daos

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import hu.garvibex.ecoline.models.DeviceType

@Dao
interface DeviceTypeDAO {
    @Query("SELECT * FROM deviceTypes ORDER BY rowid")
    fun getAllDeviceType(): List<DeviceType>

    @Query("SELECT * FROM deviceTypes WHERE deviceType = :type")
    fun getDeviceTypeByType(type: String): DeviceType?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(deviceType: DeviceType)
}
