package hu.garvibex.ecoline.notifications

import androidx.test.core.app.ApplicationProvider
import hu.garvibex.ecoline.databases.ELRoomDatabase
import hu.garvibex.ecoline.models.DeviceModel
import hu.garvibex.ecoline.models.NotificationModel

/** The app database, opened afresh for this test's context. */
fun freshDatabase(): ELRoomDatabase {
    val field = ELRoomDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as ELRoomDatabase?)?.close()
    field.set(null, null)
    return ELRoomDatabase.getDatabase(ApplicationProvider.getApplicationContext())
}

/** Stores a registered device and the given events of it. */
fun ELRoomDatabase.store(device: DeviceModel, vararg events: NotificationModel) {
    deviceDAO()!!.addDevice(device)
    events.forEach { notificationDAO()!!.addNotification(it) }
}
