/*
 * Stores and reads device types in an SQLite table through Room, where each row holds an id, a
 * short name and a full name. One insertion adapter, built in the constructor, writes rows, and
 * two blocking queries map cursor rows back into DeviceType objects. Every method runs on the
 * calling thread and refuses to run inside a suspending transaction.
 */
package hu.garvibex.ecoline.databases.daos;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import hu.garvibex.ecoline.models.DeviceType;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DeviceTypeDAO_Impl implements DeviceTypeDAO {
  private final RoomDatabase __db;

  // Holds the SQL and binding used by insert and is reused for every call.
  private final EntityInsertionAdapter<DeviceType> __insertionAdapterOfDeviceType;

  public DeviceTypeDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDeviceType = new EntityInsertionAdapter<DeviceType>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL so the database assigns a new id. OR REPLACE deletes
        // any row that clashes on a unique value and writes this one in its place.
        return "INSERT OR REPLACE INTO `device_type_table` (`id`,`device_type_short_name`,`device_type_full_name`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeviceType value) {
        stmt.bindLong(1, value.getId());
        // Missing names are written as SQL NULL through bindNull.
        if (value.getShortName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getShortName());
        }
        if (value.getFullName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFullName());
        }
      }
    };
  }

  @Override
  public void insert(final DeviceType deviceType) {
    __db.assertNotSuspendingTransaction();
    // The single insert gets its own transaction, and it is rolled back if the insert throws,
    // because setTransactionSuccessful is then skipped.
    __db.beginTransaction();
    try {
      __insertionAdapterOfDeviceType.insert(deviceType);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<DeviceType> getAllDeviceType() {
    // ORDER BY rowid returns types in storage order rather than an unspecified order, so lists
    // built from this stay stable between calls.
    final String _sql = "SELECT * FROM device_type_table ORDER BY rowid";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfShortName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_type_short_name");
      final int _cursorIndexOfFullName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_type_full_name");
      // An empty table gives an empty list, never null.
      final List<DeviceType> _result = new ArrayList<DeviceType>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DeviceType _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpShortName;
        if (_cursor.isNull(_cursorIndexOfShortName)) {
          _tmpShortName = null;
        } else {
          _tmpShortName = _cursor.getString(_cursorIndexOfShortName);
        }
        final String _tmpFullName;
        if (_cursor.isNull(_cursorIndexOfFullName)) {
          _tmpFullName = null;
        } else {
          _tmpFullName = _cursor.getString(_cursorIndexOfFullName);
        }
        _item = new DeviceType(_tmpId,_tmpShortName,_tmpFullName);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public DeviceType getDeviceTypeByType(final String deviceType) {
    // Matches on the short name, and only the first matching row is used. A null argument is bound
    // as NULL, which "=" never matches, so it returns null, as it does when no row matches.
    final String _sql = "select * FROM device_type_table WHERE device_type_short_name = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (deviceType == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceType);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfShortName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_type_short_name");
      final int _cursorIndexOfFullName = CursorUtil.getColumnIndexOrThrow(_cursor, "device_type_full_name");
      final DeviceType _result;
      if(_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpShortName;
        if (_cursor.isNull(_cursorIndexOfShortName)) {
          _tmpShortName = null;
        } else {
          _tmpShortName = _cursor.getString(_cursorIndexOfShortName);
        }
        final String _tmpFullName;
        if (_cursor.isNull(_cursorIndexOfFullName)) {
          _tmpFullName = null;
        } else {
          _tmpFullName = _cursor.getString(_cursorIndexOfFullName);
        }
        _result = new DeviceType(_tmpId,_tmpShortName,_tmpFullName);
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
