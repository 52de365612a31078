/*
 * Reads and writes device rows in an SQLite table through Room, turning each row into a
 * DeviceModel and each DeviceModel back into bound statement parameters. The constructor builds
 * three statement adapters once, and addDevice, updateDevice and deleteDevice reuse them, while
 * each read method runs its own SELECT and maps every cursor row column by column. Most methods
 * block the calling thread. updateDevice instead runs as a coroutine through CoroutinesRoom, and
 * getAllDevice returns LiveData that runs its query again whenever device_table changes. Booleans
 * are stored as 0/1 integers, and nullable values are stored as SQL NULL.
 */
package hu.garvibex.ecoline.databases.daos;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import hu.garvibex.ecoline.models.DeviceModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DeviceDAO_Impl implements DeviceDAO {
  // The single database that every adapter and query in this class runs against; each adapter
  // captures it when it is built.
  private final RoomDatabase __db;

  // Writes a full row and holds its SQL and binding rules, so addDevice only has to pass a model.
  private final EntityInsertionAdapter<DeviceModel> __insertionAdapterOfDeviceModel;

  // Deletes by primary key only; see its bind method.
  private final EntityDeletionOrUpdateAdapter<DeviceModel> __deletionAdapterOfDeviceModel;

  // Rewrites every column of the row whose id matches the model's id.
  private final EntityDeletionOrUpdateAdapter<DeviceModel> __updateAdapterOfDeviceModel;

  // Only builds the three adapters and runs no SQL, so creating the DAO does not touch the table.
  public DeviceDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDeviceModel = new EntityInsertionAdapter<DeviceModel>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so a model that was never stored is sent without an
        // id for the database to fill in. OR REPLACE means a row whose id or another unique value
        // matches is deleted and this row written in its place. device_hardwareId is not unique,
        // so DeviceRepository.insertDevice gives an already stored device its id to overwrite it.
        return "INSERT OR REPLACE INTO `device_table` (`id`,`device_hardwareId`,`device_raw_password`,`device_user_name`,`device_name`,`device_image_rotation_angel`,`device_is_pending`,`device_status`,`device_animation_last_ts`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeviceModel value) {
        // The id is always bound as a number; the nullif in the SQL turns an id of 0 into NULL.
        stmt.bindLong(1, value.getId());
        // Each nullable string is written with bindNull when absent, so the column holds SQL NULL
        // rather than some placeholder text.
        if (value.getHardwareId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getHardwareId());
        }
        if (value.getRawPassword() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getRawPassword());
        }
        if (value.getUserName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUserName());
        }
        if (value.getDeviceName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDeviceName());
        }
        // The rotation value is a nullable Integer that bindLong widens to a long; when it is
        // missing the column is left NULL instead of being written as 0.
        if (value.getDeviceImageRotationAngel() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getDeviceImageRotationAngel());
        }
        final int _tmp;
        // isPending is a primitive boolean, so it can never be NULL: true is stored as 1 and false
        // as 0.
        _tmp = value.isPending() ? 1 : 0;
        stmt.bindLong(7, _tmp);
        final Integer _tmp_1;
        // isArmed is a three-state Boolean and is stored in device_status: null becomes SQL NULL,
        // TRUE becomes 1 and FALSE becomes 0, so "unknown" stays separate from "false".
        if (value.isArmed() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.isArmed() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp_1);
        }
        // The timestamp is a nullable Long; null leaves the column NULL.
        if (value.getLastStartedTimeStamp() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getLastStartedTimeStamp());
        }
      }
    };
    this.__deletionAdapterOfDeviceModel = new EntityDeletionOrUpdateAdapter<DeviceModel>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `device_table` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeviceModel value) {
        // Only the id is bound, so the model's other fields play no part. A model with stale
        // fields still deletes the row whose id matches, and an id that no row has deletes
        // nothing.
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfDeviceModel = new EntityDeletionOrUpdateAdapter<DeviceModel>(__db) {
      @Override
      public String createQuery() {
        // The SET list also writes id, and the WHERE clause is keyed on the same id, which is
        // bound twice. OR REPLACE means that if the new values clash with a unique constraint held
        // by another row, that other row is deleted so this update can go through.
        return "UPDATE OR REPLACE `device_table` SET `id` = ?,`device_hardwareId` = ?,`device_raw_password` = ?,`device_user_name` = ?,`device_name` = ?,`device_image_rotation_angel` = ?,`device_is_pending` = ?,`device_status` = ?,`device_animation_last_ts` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeviceModel value) {
        stmt.bindLong(1, value.getId());
        if (value.getHardwareId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getHardwareId());
        }
        if (value.getRawPassword() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getRawPassword());
        }
        if (value.getUserName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUserName());
        }
        if (value.getDeviceName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDeviceName());
        }
        if (value.getDeviceImageRotationAngel() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getDeviceImageRotationAngel());
        }
        final int _tmp;
        // The same 0/1 and NULL encoding as the insertion adapter, so a row written by either path
        // reads back the same way.
        _tmp = value.isPending() ? 1 : 0;
        stmt.bindLong(7, _tmp);
        final Integer _tmp_1;
        if (value.isArmed() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.isArmed() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp_1);
        }
        if (value.getLastStartedTimeStamp() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getLastStartedTimeStamp());
        }
        // Parameter 10 is the WHERE key, and it takes the same getId value as parameter 1. The row
        // is therefore found by its current id, and that id is written back unchanged, so this
        // path never renumbers a row.
        stmt.bindLong(10, value.getId());
      }
    };
  }

  @Override
  public void addDevice(final DeviceModel deviceModel) {
    // Blocking calls are refused while a suspending transaction is open, so calling this from
    // inside a coroutine transaction throws here before anything is written.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The insert runs inside its own transaction. If it throws, setTransactionSuccessful is
      // skipped and endTransaction rolls the write back.
      __insertionAdapterOfDeviceModel.insert(deviceModel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteDevice(final DeviceModel deviceModel) {
    // handle returns the number of rows removed: 1 when a row has the model's id and 0 when none
    // has it, so the caller can tell whether anything was deleted.
    int _total = 0;
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      _total +=__deletionAdapterOfDeviceModel.handle(deviceModel);
      __db.setTransactionSuccessful();
      // Returning inside the try still runs the finally block, so the transaction is committed
      // before the count reaches the caller.
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Object updateDevice(final DeviceModel deviceModel,
      Continuation<? super kotlin.Unit> continuation) {
    // The true argument asks CoroutinesRoom to run the Callable inside a transaction off the
    // caller's thread. The returned Object is either kotlin.Unit or a suspension marker, as the
    // suspend-function calling convention requires.
    return CoroutinesRoom.execute(__db, true, new Callable<kotlin.Unit>() {
      @Override
      public kotlin.Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The count of changed rows is discarded, so an update that matches no id finishes
          // without any error.
          __updateAdapterOfDeviceModel.handle(deviceModel);
          __db.setTransactionSuccessful();
          return kotlin.Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public LiveData<List<DeviceModel>> getAllDevice() {
    final String _sql = "SELECT * FROM device_table";
    // The statement is acquired once for the lifetime of the LiveData and reused on every
    // re-query. For that reason it is released in finalize rather than after each query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Observers are notified again whenever device_table is invalidated, for example by addDevice
    // or deleteDevice. The false argument means the query does not run inside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"device_table"}, false, new Callable<List<DeviceModel>>() {
      @Override
      public List<DeviceModel> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per run and then reused for every row. A
          // renamed or missing column makes getColumnIndexOrThrow throw instead of reading the
          // wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfHardwareId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_hardwareId");
          final int _cursorIndexOfRawPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "device_raw_password");
          final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_user_name");
          final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
          final int _cursorIndexOfDeviceImageRotationAngel = CursorUtil.getColumnIndexOrThrow(_cursor, "device_image_rotation_angel");
          final int _cursorIndexOfIsPending = CursorUtil.getColumnIndexOrThrow(_cursor, "device_is_pending");
          final int _cursorIndexOfIsArmed = CursorUtil.getColumnIndexOrThrow(_cursor, "device_status");
          final int _cursorIndexOfLastStartedTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "device_animation_last_ts");
          // The list is sized to the cursor's row count, and an empty table gives an empty list,
          // never null.
          final List<DeviceModel> _result = new ArrayList<DeviceModel>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final DeviceModel _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpHardwareId;
            if (_cursor.isNull(_cursorIndexOfHardwareId)) {
              _tmpHardwareId = null;
            } else {
              _tmpHardwareId = _cursor.getString(_cursorIndexOfHardwareId);
            }
            final String _tmpRawPassword;
            if (_cursor.isNull(_cursorIndexOfRawPassword)) {
              _tmpRawPassword = null;
            } else {
              _tmpRawPassword = _cursor.getString(_cursorIndexOfRawPassword);
            }
            final String _tmpUserName;
            if (_cursor.isNull(_cursorIndexOfUserName)) {
              _tmpUserName = null;
            } else {
              _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
            }
            final String _tmpDeviceName;
            if (_cursor.isNull(_cursorIndexOfDeviceName)) {
              _tmpDeviceName = null;
            } else {
              _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
            }
            final Integer _tmpDeviceImageRotationAngel;
            if (_cursor.isNull(_cursorIndexOfDeviceImageRotationAngel)) {
              _tmpDeviceImageRotationAngel = null;
            } else {
              _tmpDeviceImageRotationAngel = _cursor.getInt(_cursorIndexOfDeviceImageRotationAngel);
            }
            final boolean _tmpIsPending;
            final int _tmp;
            // device_is_pending is read as an int with no NULL check. Any nonzero value counts as
            // true, for example 2 gives true and 0 gives false.
            _tmp = _cursor.getInt(_cursorIndexOfIsPending);
            _tmpIsPending = _tmp != 0;
            final Boolean _tmpIsArmed;
            final Integer _tmp_1;
            // device_status is decoded back to three states: NULL gives a null Boolean, 0 gives
            // false, and any other value gives true.
            if (_cursor.isNull(_cursorIndexOfIsArmed)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getInt(_cursorIndexOfIsArmed);
            }
            if (_tmp_1 == null) {
              _tmpIsArmed = null;
            } else {
              _tmpIsArmed = _tmp_1 != 0;
            }
            final Long _tmpLastStartedTimeStamp;
            if (_cursor.isNull(_cursorIndexOfLastStartedTimeStamp)) {
              _tmpLastStartedTimeStamp = null;
            } else {
              _tmpLastStartedTimeStamp = _cursor.getLong(_cursorIndexOfLastStartedTimeStamp);
            }
            // The constructor arguments follow the same column order that the adapters bind: id,
            // hardware id, password, user name, name, rotation, pending, armed, timestamp.
            _item = new DeviceModel(_tmpId,_tmpHardwareId,_tmpRawPassword,_tmpUserName,_tmpDeviceName,_tmpDeviceImageRotationAngel,_tmpIsPending,_tmpIsArmed,_tmpLastStartedTimeStamp);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed after every run, even when mapping throws, but the statement is
          // kept for the next invalidation.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Frees the shared statement only when the Callable is garbage collected, which is after
        // the LiveData that holds it is gone.
        _statement.release();
      }
    });
  }

  @Override
  public List<DeviceModel> getAllDeviceSimple() {
    final String _sql = "SELECT * FROM device_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfHardwareId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_hardwareId");
      final int _cursorIndexOfRawPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "device_raw_password");
      final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_user_name");
      final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
      final int _cursorIndexOfDeviceImageRotationAngel = CursorUtil.getColumnIndexOrThrow(_cursor, "device_image_rotation_angel");
      final int _cursorIndexOfIsPending = CursorUtil.getColumnIndexOrThrow(_cursor, "device_is_pending");
      final int _cursorIndexOfIsArmed = CursorUtil.getColumnIndexOrThrow(_cursor, "device_status");
      final int _cursorIndexOfLastStartedTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "device_animation_last_ts");
      final List<DeviceModel> _result = new ArrayList<DeviceModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DeviceModel _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpHardwareId;
        if (_cursor.isNull(_cursorIndexOfHardwareId)) {
          _tmpHardwareId = null;
        } else {
          _tmpHardwareId = _cursor.getString(_cursorIndexOfHardwareId);
        }
        final String _tmpRawPassword;
        if (_cursor.isNull(_cursorIndexOfRawPassword)) {
          _tmpRawPassword = null;
        } else {
          _tmpRawPassword = _cursor.getString(_cursorIndexOfRawPassword);
        }
        final String _tmpUserName;
        if (_cursor.isNull(_cursorIndexOfUserName)) {
          _tmpUserName = null;
        } else {
          _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
        }
        final String _tmpDeviceName;
        if (_cursor.isNull(_cursorIndexOfDeviceName)) {
          _tmpDeviceName = null;
        } else {
          _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
        }
        final Integer _tmpDeviceImageRotationAngel;
        if (_cursor.isNull(_cursorIndexOfDeviceImageRotationAngel)) {
          _tmpDeviceImageRotationAngel = null;
        } else {
          _tmpDeviceImageRotationAngel = _cursor.getInt(_cursorIndexOfDeviceImageRotationAngel);
        }
        final boolean _tmpIsPending;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsPending);
        _tmpIsPending = _tmp != 0;
        final Boolean _tmpIsArmed;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfIsArmed)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsArmed);
        }
        if (_tmp_1 == null) {
          _tmpIsArmed = null;
        } else {
          _tmpIsArmed = _tmp_1 != 0;
        }
        final Long _tmpLastStartedTimeStamp;
        if (_cursor.isNull(_cursorIndexOfLastStartedTimeStamp)) {
          _tmpLastStartedTimeStamp = null;
        } else {
          _tmpLastStartedTimeStamp = _cursor.getLong(_cursorIndexOfLastStartedTimeStamp);
        }
        _item = new DeviceModel(_tmpId,_tmpHardwareId,_tmpRawPassword,_tmpUserName,_tmpDeviceName,_tmpDeviceImageRotationAngel,_tmpIsPending,_tmpIsArmed,_tmpLastStartedTimeStamp);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Here the statement is released at once because no later re-query will reuse it.
      _statement.release();
    }
  }

  @Override
  public DeviceModel getDevice(final int deviceId) {
    final String _sql = "SELECT * FROM device_table WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int id is widened to a long for binding.
    _statement.bindLong(_argIndex, deviceId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfHardwareId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_hardwareId");
      final int _cursorIndexOfRawPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "device_raw_password");
      final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_user_name");
      final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
      final int _cursorIndexOfDeviceImageRotationAngel = CursorUtil.getColumnIndexOrThrow(_cursor, "device_image_rotation_angel");
      final int _cursorIndexOfIsPending = CursorUtil.getColumnIndexOrThrow(_cursor, "device_is_pending");
      final int _cursorIndexOfIsArmed = CursorUtil.getColumnIndexOrThrow(_cursor, "device_status");
      final int _cursorIndexOfLastStartedTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "device_animation_last_ts");
      final DeviceModel _result;
      // Only the first row is mapped; with id as the key there is at most one. When nothing
      // matches, the method returns null rather than throwing, so callers must check for null.
      if(_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpHardwareId;
        if (_cursor.isNull(_cursorIndexOfHardwareId)) {
          _tmpHardwareId = null;
        } else {
          _tmpHardwareId = _cursor.getString(_cursorIndexOfHardwareId);
        }
        final String _tmpRawPassword;
        if (_cursor.isNull(_cursorIndexOfRawPassword)) {
          _tmpRawPassword = null;
        } else {
          _tmpRawPassword = _cursor.getString(_cursorIndexOfRawPassword);
        }
        final String _tmpUserName;
        if (_cursor.isNull(_cursorIndexOfUserName)) {
          _tmpUserName = null;
        } else {
          _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
        }
        final String _tmpDeviceName;
        if (_cursor.isNull(_cursorIndexOfDeviceName)) {
          _tmpDeviceName = null;
        } else {
          _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
        }
        final Integer _tmpDeviceImageRotationAngel;
        if (_cursor.isNull(_cursorIndexOfDeviceImageRotationAngel)) {
          _tmpDeviceImageRotationAngel = null;
        } else {
          _tmpDeviceImageRotationAngel = _cursor.getInt(_cursorIndexOfDeviceImageRotationAngel);
        }
        final boolean _tmpIsPending;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsPending);
        _tmpIsPending = _tmp != 0;
        final Boolean _tmpIsArmed;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfIsArmed)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsArmed);
        }
        if (_tmp_1 == null) {
          _tmpIsArmed = null;
        } else {
          _tmpIsArmed = _tmp_1 != 0;
        }
        final Long _tmpLastStartedTimeStamp;
        if (_cursor.isNull(_cursorIndexOfLastStartedTimeStamp)) {
          _tmpLastStartedTimeStamp = null;
        } else {
          _tmpLastStartedTimeStamp = _cursor.getLong(_cursorIndexOfLastStartedTimeStamp);
        }
        _result = new DeviceModel(_tmpId,_tmpHardwareId,_tmpRawPassword,_tmpUserName,_tmpDeviceName,_tmpDeviceImageRotationAngel,_tmpIsPending,_tmpIsArmed,_tmpLastStartedTimeStamp);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public DeviceModel getDeviceByHwId(final String hwId) {
    // device_hardwareId is not constrained here to be unique. If several rows share a hardware id,
    // only the first row the cursor yields is returned, and with no ORDER BY that row is not
    // defined.
    final String _sql = "SELECT * FROM device_table WHERE device_hardwareId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null hwId is bound as NULL, but in SQL "= NULL" is never true, so a null hwId always finds
    // no row and the method returns null.
    if (hwId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, hwId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfHardwareId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_hardwareId");
      final int _cursorIndexOfRawPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "device_raw_password");
      final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_user_name");
      final int _cursorIndexOfDeviceName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
      final int _cursorIndexOfDeviceImageRotationAngel = CursorUtil.getColumnIndexOrThrow(_cursor, "device_image_rotation_angel");
      final int _cursorIndexOfIsPending = CursorUtil.getColumnIndexOrThrow(_cursor, "device_is_pending");
      final int _cursorIndexOfIsArmed = CursorUtil.getColumnIndexOrThrow(_cursor, "device_status");
      final int _cursorIndexOfLastStartedTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "device_animation_last_ts");
      final DeviceModel _result;
      // An empty result gives null, the same as in getDevice.
      if(_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpHardwareId;
        if (_cursor.isNull(_cursorIndexOfHardwareId)) {
          _tmpHardwareId = null;
        } else {
          _tmpHardwareId = _cursor.getString(_cursorIndexOfHardwareId);
        }
        final String _tmpRawPassword;
        if (_cursor.isNull(_cursorIndexOfRawPassword)) {
          _tmpRawPassword = null;
        } else {
          _tmpRawPassword = _cursor.getString(_cursorIndexOfRawPassword);
        }
        final String _tmpUserName;
        if (_cursor.isNull(_cursorIndexOfUserName)) {
          _tmpUserName = null;
        } else {
          _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
        }
        final String _tmpDeviceName;
        if (_cursor.isNull(_cursorIndexOfDeviceName)) {
          _tmpDeviceName = null;
        } else {
          _tmpDeviceName = _cursor.getString(_cursorIndexOfDeviceName);
        }
        final Integer _tmpDeviceImageRotationAngel;
        if (_cursor.isNull(_cursorIndexOfDeviceImageRotationAngel)) {
          _tmpDeviceImageRotationAngel = null;
        } else {
          _tmpDeviceImageRotationAngel = _cursor.getInt(_cursorIndexOfDeviceImageRotationAngel);
        }
        final boolean _tmpIsPending;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsPending);
        _tmpIsPending = _tmp != 0;
        final Boolean _tmpIsArmed;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfIsArmed)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfIsArmed);
        }
        if (_tmp_1 == null) {
          _tmpIsArmed = null;
        } else {
          _tmpIsArmed = _tmp_1 != 0;
        }
        final Long _tmpLastStartedTimeStamp;
        if (_cursor.isNull(_cursorIndexOfLastStartedTimeStamp)) {
          _tmpLastStartedTimeStamp = null;
        } else {
          _tmpLastStartedTimeStamp = _cursor.getLong(_cursorIndexOfLastStartedTimeStamp);
        }
        _result = new DeviceModel(_tmpId,_tmpHardwareId,_tmpRawPassword,_tmpUserName,_tmpDeviceName,_tmpDeviceImageRotationAngel,_tmpIsPending,_tmpIsArmed,_tmpLastStartedTimeStamp);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
