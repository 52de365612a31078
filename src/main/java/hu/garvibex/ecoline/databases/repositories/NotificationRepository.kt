/*
 * Wraps the notification DAO from ELRoomDatabase for callers. Reads are exposed as LiveData, while
 * writes and the single-row lookup are suspend functions that switch to Dispatchers.IO. The DAO is
 * fetched once in the init block, which also feeds the DAO's full list into a MediatorLiveData, so
 * every call works against that one DAO instance.
 */
package hu.garvibex.ecoline.databases.repositories

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

import hu.garvibex.ecoline.databases.ELRoomDatabase
import hu.garvibex.ecoline.databases.daos.NotificationDAO
import hu.garvibex.ecoline.models.NotificationModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NotificationRepository(application: Application) {

    private val notificationList = MediatorLiveData<List<NotificationModel>>()

    private var notificationDao: NotificationDAO?

    init {
        val database = ELRoomDatabase.getDatabase(application.applicationContext)
        notificationDao = database.notificationDAO()
        // The list follows the DAO's LiveData while it is observed.
        notificationDao?.getAllNotification()?.let { source -> notificationList.addSource(source) { notificationList.value = it } }
    }

    suspend fun insertNotification(notificationModel: NotificationModel?) {
        withContext(Dispatchers.IO) {
            // A null argument stores a default NotificationModel() instead of being skipped.
            notificationDao?.addNotification(notificationModel ?: NotificationModel())
        }
    }

    fun getNotificationByDevice(hwId: String): LiveData<List<NotificationModel>>? {
        // This is returned as-is rather than routed through notificationList.
        return notificationDao?.getAllNotificationByDEvice(hwId)
    }

    suspend fun updateNotification(notificationModel: NotificationModel?) {
        withContext(Dispatchers.IO) {
            // Unlike insert, a null model is a no-op here and in deleteNotification.
            notificationModel?.let { notificationDao?.updateNotificytion(it) }
        }
    }

    suspend fun getSingleNotification(id: Int) :NotificationModel {
        var notification = NotificationModel()
        withContext(Dispatchers.IO) {
            // The !! throws NullPointerException if the DAO or the lookup yields null, so the
            // default assigned above is never returned.
            notification = notificationDao?.getNotificationById(id)!!
        }
        return notification
    }

    suspend fun deleteNotification(notificationModel: NotificationModel?) {
        withContext(Dispatchers.IO) {
            notificationModel?.let { notificationDao?.delete(it) }
        }
    }

    fun getAllNotification() = notificationList
}
