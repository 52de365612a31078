/*
 * Builds everything Room needs to run this database: an open helper whose callback creates, drops
 * and checks three tables, an invalidation tracker watching those tables, a bulk clear, and one
 * lazily made instance of each DAO. Room calls createOpenHelper and createInvalidationTracker
 * while the database object is set up; on each open the callback either creates the tables or
 * compares the stored identity with IDENTITY_HASH. onOpen then hands the connection to the
 * tracker, which the LiveData queries of the DAOs depend on. Every DAO gets this same database
 * object, so they share one connection pool and one tracker.
 */
package hu.garvibex.ecoline.databases;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import hu.garvibex.ecoline.databases.daos.DeviceDAO;
import hu.garvibex.ecoline.databases.daos.DeviceDAO_Impl;
import hu.garvibex.ecoline.databases.daos.DeviceTypeDAO;
import hu.garvibex.ecoline.databases.daos.DeviceTypeDAO_Impl;
import hu.garvibex.ecoline.databases.daos.NotificationDAO;
import hu.garvibex.ecoline.databases.daos.NotificationDAO_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Found by Room.databaseBuilder by its name. Holds the schema of version 2: device_table and
 * device_type_table (their columns are the ones DeviceDAO_Impl and DeviceTypeDAO_Impl read and
 * write) and notifications. A database whose tables do not match fails validation; with the
 * destructive fallback of ELRoomDatabase an older version is dropped and created again.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ELRoomDatabase_Impl extends ELRoomDatabase {
  // Changes whenever the schema below changes, so Room notices a database written with another one.
  private static final String IDENTITY_HASH = "ecoline-v2-device-devicetype-notifications";

  // Volatile so a DAO built under the lock in one thread is seen fully built by the unlocked read
  // in another.
  private volatile NotificationDAO _notificationDAO;

  private volatile DeviceTypeDAO _deviceTypeDAO;

  private volatile DeviceDAO _deviceDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(2) is the schema version; a stored database of another version goes through
    // migration or the destructive fallback before validation.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The device table keeps the rotation angle, status and animation timestamp nullable;
        // every other column is NOT NULL, so a write binding NULL there is rejected by SQLite.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `device_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `device_hardwareId` TEXT NOT NULL, `device_raw_password` TEXT NOT NULL, `device_user_name` TEXT NOT NULL, `device_name` TEXT NOT NULL, `device_image_rotation_angel` INTEGER, `device_is_pending` INTEGER NOT NULL, `device_status` INTEGER, `device_animation_last_ts` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `device_type_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `device_type_short_name` TEXT NOT NULL, `device_type_full_name` TEXT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `notifications` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `hwId` TEXT NOT NULL, `message` TEXT NOT NULL, `timestamp` TEXT NOT NULL, `type` TEXT NOT NULL, `isSeen` INTEGER NOT NULL)");
        // Room's bookkeeping table; its single row with id 42 holds the identity that later opens
        // compare with IDENTITY_HASH.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // OR REPLACE keeps exactly one identity row when the tables are created again after a
        // destructive drop.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the three entity tables are dropped; room_master_table stays and is overwritten by
        // createAllTables.
        _db.execSQL("DROP TABLE IF EXISTS `device_table`");
        _db.execSQL("DROP TABLE IF EXISTS `device_type_table`");
        _db.execSQL("DROP TABLE IF EXISTS `notifications`");
      }

      // Nothing runs after a fresh creation beyond the tables themselves.
      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Kept before the tracker starts, since the tracker works through this connection.
        mDatabase = _db;
        // Sets up the tracking that lets writes invalidate the LiveData queries of the DAOs.
        internalInitInvalidationTracker(_db);
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Runs before migrations so Room's FTS content sync triggers cannot get in the way of
        // altering tables; this schema declares no FTS table.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Compares each table as SQLite reports it with the schema created above.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Column(name, type, notNull, primary key position, default, origin): id is position 1 of
        // the key, every other column 0, meaning not part of it.
        final HashMap<String, TableInfo.Column> _columnsDeviceTable = new HashMap<String, TableInfo.Column>(9);
        _columnsDeviceTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceTable.put("device_hardwareId", new TableInfo.Column("device_hardwareId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceTable.put("device_raw_password", new TableInfo.Column("device_raw_password", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceTable.put("device_user_name", new TableInfo.Column("device_user_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceTable.put("device_name", new TableInfo.Column("device_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // notNull false here must match the nullable column in CREATE TABLE; if the stored table
        // had NOT NULL on device_image_rotation_angel, the equals below would fail.
        _columnsDeviceTable.put("device_image_rotation_angel", new TableInfo.Column("device_image_rotation_angel", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceTable.put("device_is_pending", new TableInfo.Column("device_is_pending", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceTable.put("device_status", new TableInfo.Column("device_status", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceTable.put("device_animation_last_ts", new TableInfo.Column("device_animation_last_ts", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDeviceTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDeviceTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDeviceTable = new TableInfo("device_table", _columnsDeviceTable, _foreignKeysDeviceTable, _indicesDeviceTable);
        // Reads the table as SQLite reports it; a missing table compares unequal and fails
        // validation.
        final TableInfo _existingDeviceTable = TableInfo.read(_db, "device_table");
        if (!_infoDeviceTable.equals(_existingDeviceTable)) {
          // Returning false makes Room stop the open with this message, which names the expected
          // and found layouts.
          return new RoomOpenHelper.ValidationResult(false, "device_table(hu.garvibex.ecoline.models.DeviceModel).\n"
                  + " Expected:\n" + _infoDeviceTable + "\n"
                  + " Found:\n" + _existingDeviceTable);
        }
        // Same check for the type table, with its three columns.
        final HashMap<String, TableInfo.Column> _columnsDeviceTypeTable = new HashMap<String, TableInfo.Column>(3);
        _columnsDeviceTypeTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceTypeTable.put("device_type_short_name", new TableInfo.Column("device_type_short_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceTypeTable.put("device_type_full_name", new TableInfo.Column("device_type_full_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDeviceTypeTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDeviceTypeTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDeviceTypeTable = new TableInfo("device_type_table", _columnsDeviceTypeTable, _foreignKeysDeviceTypeTable, _indicesDeviceTypeTable);
        final TableInfo _existingDeviceTypeTable = TableInfo.read(_db, "device_type_table");
        if (!_infoDeviceTypeTable.equals(_existingDeviceTypeTable)) {
          return new RoomOpenHelper.ValidationResult(false, "device_type_table(hu.garvibex.ecoline.models.DeviceType).\n"
                  + " Expected:\n" + _infoDeviceTypeTable + "\n"
                  + " Found:\n" + _existingDeviceTypeTable);
        }
        // Same check for notifications; none of its six columns is nullable.
        final HashMap<String, TableInfo.Column> _columnsNotifications = new HashMap<String, TableInfo.Column>(6);
        _columnsNotifications.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("hwId", new TableInfo.Column("hwId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("message", new TableInfo.Column("message", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("timestamp", new TableInfo.Column("timestamp", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("isSeen", new TableInfo.Column("isSeen", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNotifications = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNotifications = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNotifications = new TableInfo("notifications", _columnsNotifications, _foreignKeysNotifications, _indicesNotifications);
        final TableInfo _existingNotifications = TableInfo.read(_db, "notifications");
        if (!_infoNotifications.equals(_existingNotifications)) {
          return new RoomOpenHelper.ValidationResult(false, "notifications(hu.garvibex.ecoline.models.NotificationModel).\n"
                  + " Expected:\n" + _infoNotifications + "\n"
                  + " Found:\n" + _existingNotifications);
        }
        // All three tables match, so the open goes on.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    // A null name from the builder gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Empty maps: the schema has no FTS shadow tables and no views whose changes would have to be
    // traced to base tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only writes to these three tables invalidate observers; the table names given to
    // createLiveData must be among them.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "device_table","device_type_table","notifications");
  }

  @Override
  public void clearAllTables() {
    // Deleting and vacuuming can take long, so the main thread is refused.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The three deletes commit together or not at all.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `device_table`");
      _db.execSQL("DELETE FROM `device_type_table`");
      _db.execSQL("DELETE FROM `notifications`");
      super.setTransactionSuccessful();
    } finally {
      // Ends the transaction before the checkpoint and VACUUM, which both need to run outside it.
      super.endTransaction();
      // A full checkpoint copies the write-ahead log into the main file so the following VACUUM
      // can shrink it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // When this call sits inside an outer transaction, endTransaction only closed the nested
      // level and VACUUM, which cannot run in a transaction, is skipped.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public NotificationDAO notificationDAO() {
    // Fast path without the lock once the DAO exists.
    if (_notificationDAO != null) {
      return _notificationDAO;
    } else {
      synchronized(this) {
        // Checked again under the lock, so two threads racing here still build only one instance.
        if(_notificationDAO == null) {
          _notificationDAO = new NotificationDAO_Impl(this);
        }
        return _notificationDAO;
      }
    }
  }

  @Override
  public DeviceTypeDAO deviceTypeDao() {
    // Same double-checked creation as notificationDAO.
    if (_deviceTypeDAO != null) {
      return _deviceTypeDAO;
    } else {
      synchronized(this) {
        if(_deviceTypeDAO == null) {
          _deviceTypeDAO = new DeviceTypeDAO_Impl(this);
        }
        return _deviceTypeDAO;
      }
    }
  }

  @Override
  public DeviceDAO deviceDAO() {
    // Same double-checked creation as notificationDAO.
    if (_deviceDAO != null) {
      return _deviceDAO;
    } else {
      synchronized(this) {
        if(_deviceDAO == null) {
          _deviceDAO = new DeviceDAO_Impl(this);
        }
        return _deviceDAO;
      }
    }
  }
}
