package hu.garvibex.ecoline.databases

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import hu.garvibex.ecoline.databases.daos.DeviceDAO
import hu.garvibex.ecoline.databases.daos.DeviceTypeDAO
import hu.garvibex.ecoline.databases.daos.NotificationDAO
import hu.garvibex.ecoline.models.DeviceModel
import hu.garvibex.ecoline.models.DeviceType
import hu.garvibex.ecoline.models.NotificationModel

/**
 * With destructive fallback, raising the version without a migration drops all tables instead of
 * failing. exportSchema is false, so no schema file is written.
 */
@Database(
    entities = [DeviceModel::class, DeviceType::class, NotificationModel::class],
    version = 2,
    exportSchema = false
)
/**
 * Main-thread queries are allowed, so the blocking DAO methods may be called from UI code.
 */
abstract class ELRoomDatabase : RoomDatabase() {
    abstract fun notificationDAO(): NotificationDAO?
    abstract fun deviceTypeDao(): DeviceTypeDAO?
    abstract fun deviceDAO(): DeviceDAO?

    companion object {
        /**
         * Class-Bezeichnung, soll nur 1 sein
         */
        @Volatile
        private var INSTANCE: ELRoomDatabase? = null

        /**
         * Nur eine DB Instanz soll vorhanen sein
         */
        fun getDatabase(context: Context): ELRoomDatabase {
            // Bereits existiert
            val tempInstance = INSTANCE
            // Lock-free fast path. @Volatile makes an instance published by another thread visible
            // here.
            if (tempInstance != null) {
                return tempInstance
            }

            // synchronized-Block bedeutet, dass nur ein Thread in diesem Block gleichzeitig laufen kann
            synchronized(this) {
                // Another thread may have built it while this one waited for the lock.
                INSTANCE?.let { return it }

                // Erstelle die DB, die user App Context benotigt is.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    ELRoomDatabase::class.java, DatabaseHelper.RoomDBName
                )
                    .fallbackToDestructiveMigration()
                    .allowMainThreadQueries()
                    .build()
                INSTANCE = instance
                return instance
            }
        }
    }
}
