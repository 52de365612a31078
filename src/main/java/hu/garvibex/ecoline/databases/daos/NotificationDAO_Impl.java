/*
 * Reads and writes NotificationModel rows through Room: three adapters hold the insert, update and
 * delete statements, each binding a model's fields by position. Writes run inside a transaction on
 * the caller's thread, and each change to the table invalidates the two LiveData queries, which
 * then run their SELECT again and rebuild the list through __readList. getNotificationById runs
 * the same mapping once, on the caller's thread. All methods share the one RoomDatabase passed to
 * the constructor and its invalidation tracker.
 */
package hu.garvibex.ecoline.databases.daos;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import hu.garvibex.ecoline.models.NotificationModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Maps NotificationModel to the notifications table: id, hwId (the hardwareId field), message,
 * timestamp, type and isSeen. Queries read the columns by name; the bind indexes of the adapters
 * follow the order of their column lists.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class NotificationDAO_Impl implements NotificationDAO {
  // The database every statement, transaction and LiveData query of this DAO goes through.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<NotificationModel> __insertionAdapterOfNotificationModel;

  private final EntityDeletionOrUpdateAdapter<NotificationModel> __deletionAdapterOfNotificationModel;

  private final EntityDeletionOrUpdateAdapter<NotificationModel> __updateAdapterOfNotificationModel;

  // The adapters are built once here and reused for every call, each keeping its statement with
  // the database.
  public NotificationDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNotificationModel = new EntityInsertionAdapter<NotificationModel>(__db) {
      @Override
      public String createQuery() {
        // An id of 0 (a notification built from a push) is sent as NULL, so the database gives it
        // the next id. OR REPLACE overwrites a stored row with the same id.
        return "INSERT OR REPLACE INTO `notifications` (`id`,`hwId`,`message`,`timestamp`,`type`,`isSeen`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NotificationModel value) {
        // An id of 0 is turned into NULL by nullif in the query, so the database picks the next
        // id; any other id is written as given.
        stmt.bindLong(1, value.getId());
        // A null field binds SQL NULL; the NOT NULL columns of the table then reject the row.
        if (value.getHardwareId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getHardwareId());
        }
        if (value.getMessage() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMessage());
        }
        if (value.getTimestamp() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getTimestamp());
        }
        if (value.getType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getType());
        }
        // isSeen is a primitive boolean, always written as 1 or 0.
        final int _tmp;
        _tmp = value.isSeen() ? 1 : 0;
        stmt.bindLong(6, _tmp);
      }
    };
    this.__deletionAdapterOfNotificationModel = new EntityDeletionOrUpdateAdapter<NotificationModel>(__db) {
      @Override
      public String createQuery() {
        // Only the id is matched.
        return "DELETE FROM `notifications` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NotificationModel value) {
        // Only the id is bound; since insert turns 0 into NULL, no row gets id 0 through this DAO,
        // so deleting a model with id 0 removes nothing.
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfNotificationModel = new EntityDeletionOrUpdateAdapter<NotificationModel>(__db) {
      @Override
      public String createQuery() {
        // The SET list binds indexes 1 to 6, the WHERE id takes index 7.
        return "UPDATE OR REPLACE `notifications` SET `id` = ?,`hwId` = ?,`message` = ?,`timestamp` = ?,`type` = ?,`isSeen` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NotificationModel value) {
        // The SET id gets the same value as the WHERE id at index 7, so the row keeps its id.
        stmt.bindLong(1, value.getId());
        if (value.getHardwareId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getHardwareId());
        }
        if (value.getMessage() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getMessage());
        }
        if (value.getTimestamp() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getTimestamp());
        }
        if (value.getType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getType());
        }
        final int _tmp;
        _tmp = value.isSeen() ? 1 : 0;
        stmt.bindLong(6, _tmp);
        stmt.bindLong(7, value.getId());
      }
    };
  }

  @Override
  public void addNotification(final NotificationModel notificationModel) {
    // Refuses a blocking write from inside a suspending Room transaction.
    __db.assertNotSuspendingTransaction();
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the write
    // back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfNotificationModel.insert(notificationModel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // No row count is returned, so an id with no matching row passes silently.
  @Override
  public void updateNotificytion(final NotificationModel notificationModel) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfNotificationModel.handle(notificationModel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final NotificationModel notificationModel) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A model with no matching id deletes nothing and raises no error.
      __deletionAdapterOfNotificationModel.handle(notificationModel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Re-runs each time the notifications table is invalidated by a write.
  @Override
  public LiveData<List<NotificationModel>> getAllNotification() {
    // timestamp is TEXT, so the order is by text comparison: "9" sorts above "10" in DESC, and
    // newest first holds only for timestamps that sort as text.
    final String _sql = "SELECT * FROM notifications ORDER BY timestamp DESC";
    // Taken from Room's statement pool, with no arguments to bind.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false: the query runs outside a transaction; it runs only while the LiveData has active
    // observers.
    return __db.getInvalidationTracker().createLiveData(new String[]{"notifications"}, false, new Callable<List<NotificationModel>>() {
      @Override
      public List<NotificationModel> call() throws Exception {
        // No cancellation signal; the cursor is closed in the finally below even when mapping
        // throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return __readList(_cursor);
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement is kept for every re-run, so it goes back to the pool only when the
        // callable is collected.
        _statement.release();
      }
    });
  }

  // Only this device's rows, newest first; re-runs on every change of the table.
  @Override
  public LiveData<List<NotificationModel>> getAllNotificationByDEvice(final String hwId) {
    final String _sql = "SELECT * FROM notifications WHERE hwId = ? ORDER BY timestamp DESC";
    // One argument slot, filled once here and reused on each re-run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null hwId binds NULL, which "=" never matches, so the list is empty.
    if (hwId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, hwId);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"notifications"}, false, new Callable<List<NotificationModel>>() {
      @Override
      public List<NotificationModel> call() throws Exception {
        // Each re-run reads the hwId bound at call time; calling again with another hwId gives a
        // separate LiveData.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return __readList(_cursor);
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns the row with this id, or null when there is none.
  @Override
  public NotificationModel getNotificationById(final int id) {
    final String _sql = "SELECT * FROM notifications WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Binds the int id as a long; no row is ever stored with id 0 through addNotification.
    _statement.bindLong(_argIndex, id);
    // Runs at once on the caller's thread; Room refuses this query on the main thread unless
    // main-thread queries are allowed.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<NotificationModel> _rows = __readList(_cursor);
      final NotificationModel _result;
      // id is the primary key, so the list holds at most one row.
      if (_rows.isEmpty()) {
        _result = null;
      } else {
        _result = _rows.get(0);
      }
      return _result;
    } finally {
      _cursor.close();
      // Released here because the statement is used only for this single call.
      _statement.release();
    }
  }

  // Reads every row of a SELECT * cursor, by column name.
  private List<NotificationModel> __readList(final Cursor _cursor) {
    // Throws IllegalArgumentException when a column is missing from the cursor, for example after
    // a query that does not select it.
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfHardwareId = CursorUtil.getColumnIndexOrThrow(_cursor, "hwId");
    final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
    final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
    final int _cursorIndexOfIsSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "isSeen");
    // Sized to the row count so adding rows never grows the list.
    final List<NotificationModel> _result = new ArrayList<NotificationModel>(_cursor.getCount());
    while(_cursor.moveToNext()) {
      final NotificationModel _item;
      final int _tmpId;
      _tmpId = _cursor.getInt(_cursorIndexOfId);
      final String _tmpHardwareId;
      // Checked first because getString on a NULL cell gives null only by the cursor's own rules;
      // this makes null explicit.
      if (_cursor.isNull(_cursorIndexOfHardwareId)) {
        _tmpHardwareId = null;
      } else {
        _tmpHardwareId = _cursor.getString(_cursorIndexOfHardwareId);
      }
      final String _tmpMessage;
      if (_cursor.isNull(_cursorIndexOfMessage)) {
        _tmpMessage = null;
      } else {
        _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
      }
      final String _tmpTimestamp;
      if (_cursor.isNull(_cursorIndexOfTimestamp)) {
        _tmpTimestamp = null;
      } else {
        _tmpTimestamp = _cursor.getString(_cursorIndexOfTimestamp);
      }
      final String _tmpType;
      if (_cursor.isNull(_cursorIndexOfType)) {
        _tmpType = null;
      } else {
        _tmpType = _cursor.getString(_cursorIndexOfType);
      }
      final boolean _tmpIsSeen;
      final int _tmp;
      // Any nonzero value reads as seen, so a stored 2 gives true just like 1.
      _tmp = _cursor.getInt(_cursorIndexOfIsSeen);
      _tmpIsSeen = _tmp != 0;
      // Arguments follow the constructor order id, hardwareId, message, timestamp, type, isSeen,
      // not the column order of the cursor.
      _item = new NotificationModel(_tmpId,_tmpHardwareId,_tmpMessage,_tmpTimestamp,_tmpType,_tmpIsSeen);
      _result.add(_item);
    }
    return _result;
  }
}
