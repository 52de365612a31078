/*
 * Room access to the notifications table. List queries return LiveData ordered by timestamp
 * descending, for all devices or for one hwId, so observers get fresh lists after writes to the
 * table.
 */
package hu.garvibex.ecoline.databases.daos

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import hu.garvibex.ecoline.models.NotificationModel

@Dao
interface NotificationDAO {
    /**
     * A notification whose primary key already exists replaces the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addNotification(notificationModel: NotificationModel)

    @Query("SELECT * FROM notifications ORDER BY timestamp DESC")
    fun getAllNotification(): LiveData<List<NotificationModel>>

    /**
     * Matches the row to change by primary key; REPLACE resolves any constraint conflict the
     * update raises.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateNotificytion(notificationModel: NotificationModel)

    @Delete
    fun delete(notificationModel: NotificationModel)

    @Query("SELECT * FROM notifications WHERE hwId = :hwId ORDER BY timestamp DESC")
    fun getAllNotificationByDEvice(hwId: String): LiveData<List<NotificationModel>>

    @Query("SELECT * FROM notifications WHERE id = :id")
    fun getNotificationById(id: Int): NotificationModel

}
