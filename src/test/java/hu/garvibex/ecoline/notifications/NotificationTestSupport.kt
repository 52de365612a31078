package hu.garvibex.ecoline.notifications

import androidx.test.core.app.ApplicationProvider
import hu.garvibex.ecoline.databases.ELRoomDatabase
import hu.garvibex.ecoline.freshApp
import hu.garvibex.ecoline.models.DeviceModel
import hu.garvibex.ecoline.models.NotificationModel

/** The app database, opened afresh for this test's context. */
fun freshDatabase(): ELRoomDatabase {
    freshApp()
    return ELRoomDatabase.getDatabase(ApplicationProvider.getApplicationContext())
}

/** Stores a registered device and the given events of it. */
fun ELRoomDatabase.store(device: DeviceModel, vararg events: NotificationModel) {
    deviceDAO()!!.addDevice(device)
    events.forEach { notificationDAO()!!.addNotification(it) }
}
