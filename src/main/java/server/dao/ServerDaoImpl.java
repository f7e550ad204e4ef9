/*
 * Implements DnsDao on Room for DnsServer rows in the server_info table. Writes (insert,
 * insertAll, deleteByKey) run through CoroutinesRoom.execute inside an explicit transaction that
 * commits only after the statement succeeds. Reads build a RoomSQLiteQuery, run it through
 * CoroutinesRoom.execute and map each cursor row to a new DnsServer, ordered by speed ascending.
 * The compiled statements and the insertion adapter are built once in the constructor and shared
 * by all calls on this instance.
 */
package server.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.renritix.sdns.data.entity.DnsServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class ServerDaoImpl implements DnsDao {
    /**
     * Every Callable reaches this through ServerDaoImpl.this to open transactions and run queries.
     */
    public final RoomDatabase database;
    /**
     * Each SharedSQLiteStatement holds one compiled statement for its SQL; acquire must be paired
     * with release so the statement can be reused by the next call.
     */
    public final SharedSQLiteStatement deleteAllStatement;
    public final SharedSQLiteStatement deleteByKeyStatement;
    public final SharedSQLiteStatement deleteByTypeStatement;
    /**
     * Binds a DnsServer onto the INSERT OR REPLACE statement; used by insert for one row and by
     * insertAll for a list.
     */
    public final EntityInsertionAdapter<DnsServer> insertionAdapter;

    public ServerDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<DnsServer>(database) {
            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                // A row that conflicts on a unique constraint is replaced instead of raising an
                // error. The ten placeholders follow this column list, so the bind indexes 1 to 10
                // below must keep the same order.
                return "INSERT OR REPLACE INTO `server_info` (`key`,`sName`,`sV6Address`,`sHostName`,`sV4Address`,`sPort`,`sStatus`,`sProtocol`,`speed`,`sType`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            }

            @Override // androidx.room.EntityInsertionAdapter
            public void bind(SupportSQLiteStatement statement, DnsServer entity) {
                // Each nullable string field binds SQL NULL explicitly, because bindString is only
                // called with a non-null value.
                if (entity.getKey() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.getKey());
                }
                if (entity.getName() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.getName());
                }
                if (entity.getAddressV6() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, entity.getAddressV6());
                }
                if (entity.getHostName() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getHostName());
                }
                if (entity.getAddressV4() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getAddressV4());
                }
                // Port and speed have no null branch; they are bound as a long and a double
                // straight from the getters.
                statement.bindLong(6, entity.getPort());
                if (entity.getStatus() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.getStatus());
                }
                if (entity.getProtocol() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.getProtocol());
                }
                statement.bindDouble(9, entity.getSpeed());
                if (entity.getType() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.getType());
                }
            }
        };
        this.deleteByTypeStatement = new SharedSQLiteStatement(database) {
            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                // Binds sType at index 1 when used; a NULL bound here matches no rows, since sType
                // = NULL is never true in SQL.
                return "DELETE FROM server_info  WHERE  sType=?";
            }
        };
        this.deleteByKeyStatement = new SharedSQLiteStatement(database) {
            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                // The key column is backtick-quoted, as in the INSERT column list.
                return "DELETE FROM server_info  WHERE  `key`=?";
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                // Has no placeholder and removes every row in the table.
                return "DELETE FROM server_info";
            }
        };
    }

    // This DAO needs no type converters.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    // Inserts or replaces the given server inside a transaction.
    @Override // server.dao.DnsDao
    public Object insert(final DnsServer dnsServer, Continuation<? super Unit> $completion) {
        // The true flag asks Room to run the callable in its transaction context; the callable
        // still opens its own transaction around the insert.
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override // java.util.concurrent.Callable
            public Unit call() throws Exception {
                ServerDaoImpl.this.database.beginTransaction();
                try {
                    ServerDaoImpl.this.insertionAdapter.insert(dnsServer);
                    // Marks the transaction to commit; if insert throws, this line is skipped and
                    // endTransaction rolls back instead.
                    ServerDaoImpl.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    // Runs on success and failure alike, so the transaction is always closed.
                    ServerDaoImpl.this.database.endTransaction();
                }
            }
        }, $completion);
    }

    @Override // server.dao.DnsDao
    public Object deleteByKey(final String key, Continuation<? super Unit> $completion) {
        // Runs as a write in Room's transaction context, like insert.
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override // java.util.concurrent.Callable
            public Unit call() throws Exception {
                // The shared statement is acquired and bound before the transaction begins;
                // release happens only in the finally below.
                SupportSQLiteStatement _stmt = ServerDaoImpl.this.deleteByKeyStatement.acquire();
                // A null key binds NULL, and key = NULL matches no rows, so nothing is deleted in
                // that case.
                if (key == null) {
                    _stmt.bindNull(1);
                } else {
                    _stmt.bindString(1, key);
                }
                ServerDaoImpl.this.database.beginTransaction();
                try {
                    // Executes the DELETE; the count of rows it returns is discarded.
                    _stmt.executeUpdateDelete();
                    ServerDaoImpl.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    ServerDaoImpl.this.database.endTransaction();
                    // Released after endTransaction and even on failure, so the next deleteByKey
                    // call can reuse the compiled statement.
                    ServerDaoImpl.this.deleteByKeyStatement.release(_stmt);
                }
            }
        }, $completion);
    }

    @Override // server.dao.DnsDao
    public Object getServersByType(final String type, Continuation<? super List<DnsServer>> $completion) {
        // The second argument is the number of bind arguments, here the single sType placeholder.
        // Rows come back by speed ascending, so speeds 12.5 and 3.0 are returned as 3.0 then 12.5.
        final RoomSQLiteQuery _internalStmt = RoomSQLiteQuery.acquire("SELECT * FROM server_info WHERE sType=?  ORDER BY speed ASC", 1);
        // As with deleteByKey, a null type binds NULL and sType = NULL matches nothing, so the
        // result is an empty list.
        if (type == null) {
            _internalStmt.bindNull(1);
        } else {
            _internalStmt.bindString(1, type);
        }
        // The signal is passed to CoroutinesRoom.execute alongside the callable; false marks this
        // as a read outside a transaction.
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.database, false, _cancellationSignal, new Callable<List<DnsServer>>() {
            @Override // java.util.concurrent.Callable
            public List<DnsServer> call() throws Exception {
                String tmpKey;
                String tmpName;
                String tmpAddressV6;
                String tmpHostName;
                String tmpAddressV4;
                String tmpStatus;
                String tmpProtocol;
                String tmpType;
                // The query is run with no copy of the cursor and a null signal; the cursor is
                // closed in the finally.
                Cursor _cursor = DBUtil.query(ServerDaoImpl.this.database, _internalStmt, false, null);
                try {
                    // Column indexes are looked up by name once, before the loop, so the order of
                    // columns returned by SELECT * does not matter; a missing column throws.
                    int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
                    int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "sName");
                    int _cursorIndexOfAddressV6 = CursorUtil.getColumnIndexOrThrow(_cursor, "sV6Address");
                    int _cursorIndexOfHostName = CursorUtil.getColumnIndexOrThrow(_cursor, "sHostName");
                    int _cursorIndexOfAddressV4 = CursorUtil.getColumnIndexOrThrow(_cursor, "sV4Address");
                    int _cursorIndexOfPort = CursorUtil.getColumnIndexOrThrow(_cursor, "sPort");
                    int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sStatus");
                    int _cursorIndexOfProtocol = CursorUtil.getColumnIndexOrThrow(_cursor, "sProtocol");
                    int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
                    int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "sType");
                    // Sized to the row count so the list does not grow while rows are added.
                    final List<DnsServer> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        // Each nullable text column is checked with isNull first and mapped to a
                        // Java null when SQL NULL.
                        if (_cursor.isNull(_cursorIndexOfKey)) {
                            tmpKey = null;
                        } else {
                            tmpKey = _cursor.getString(_cursorIndexOfKey);
                        }
                        if (_cursor.isNull(_cursorIndexOfName)) {
                            tmpName = null;
                        } else {
                            tmpName = _cursor.getString(_cursorIndexOfName);
                        }
                        if (_cursor.isNull(_cursorIndexOfAddressV6)) {
                            tmpAddressV6 = null;
                        } else {
                            tmpAddressV6 = _cursor.getString(_cursorIndexOfAddressV6);
                        }
                        if (_cursor.isNull(_cursorIndexOfHostName)) {
                            tmpHostName = null;
                        } else {
                            tmpHostName = _cursor.getString(_cursorIndexOfHostName);
                        }
                        if (_cursor.isNull(_cursorIndexOfAddressV4)) {
                            tmpAddressV4 = null;
                        } else {
                            tmpAddressV4 = _cursor.getString(_cursorIndexOfAddressV4);
                        }
                        // Port and speed are read without a null check, straight into the int and
                        // double constructor arguments.
                        int tmpPort = _cursor.getInt(_cursorIndexOfPort);
                        if (_cursor.isNull(_cursorIndexOfStatus)) {
                            tmpStatus = null;
                        } else {
                            tmpStatus = _cursor.getString(_cursorIndexOfStatus);
                        }
                        if (_cursor.isNull(_cursorIndexOfProtocol)) {
                            tmpProtocol = null;
                        } else {
                            tmpProtocol = _cursor.getString(_cursorIndexOfProtocol);
                        }
                        double tmpSpeed = _cursor.getDouble(_cursorIndexOfSpeed);
                        if (_cursor.isNull(_cursorIndexOfType)) {
                            tmpType = null;
                        } else {
                            tmpType = _cursor.getString(_cursorIndexOfType);
                        }
                        // Constructor arguments follow the same order as the columns in the INSERT
                        // statement.
                        _result.add(new DnsServer(tmpKey, tmpName, tmpAddressV6, tmpHostName, tmpAddressV4, tmpPort, tmpStatus, tmpProtocol, tmpSpeed, tmpType));
                    }
                    return _result;
                } finally {
                    // Closing the cursor and then releasing the query returns the RoomSQLiteQuery
                    // to Room's pool; both run even if mapping throws.
                    _cursor.close();
                    _internalStmt.release();
                }
            }
        }, $completion);
    }

    @Override // server.dao.DnsDao
    public Object getAllServers(Continuation<? super List<DnsServer>> $completion) {
        // No bind arguments, so the count is 0; every row in the table is returned, ordered by
        // speed ascending.
        final RoomSQLiteQuery _internalStmt = RoomSQLiteQuery.acquire("SELECT * FROM server_info ORDER BY speed ASC", 0);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        // Same read path as getServersByType: non-transactional, with a cancellation signal passed
        // to CoroutinesRoom.execute.
        return CoroutinesRoom.execute(this.database, false, _cancellationSignal, new Callable<List<DnsServer>>() {
            @Override // java.util.concurrent.Callable
            public List<DnsServer> call() throws Exception {
                String tmpKey;
                String tmpName;
                String tmpAddressV6;
                String tmpHostName;
                String tmpAddressV4;
                String tmpStatus;
                String tmpProtocol;
                String tmpType;
                Cursor _cursor = DBUtil.query(ServerDaoImpl.this.database, _internalStmt, false, null);
                try {
                    // Same name-based index lookup as getServersByType; a missing column throws
                    // before any row is read.
                    int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
                    int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "sName");
                    int _cursorIndexOfAddressV6 = CursorUtil.getColumnIndexOrThrow(_cursor, "sV6Address");
                    int _cursorIndexOfHostName = CursorUtil.getColumnIndexOrThrow(_cursor, "sHostName");
                    int _cursorIndexOfAddressV4 = CursorUtil.getColumnIndexOrThrow(_cursor, "sV4Address");
                    int _cursorIndexOfPort = CursorUtil.getColumnIndexOrThrow(_cursor, "sPort");
                    int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "sStatus");
                    int _cursorIndexOfProtocol = CursorUtil.getColumnIndexOrThrow(_cursor, "sProtocol");
                    int _cursorIndexOfSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "speed");
                    int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "sType");
                    final List<DnsServer> _result = new ArrayList<>(_cursor.getCount());
                    // Each row is mapped with the same null handling as getServersByType; an empty
                    // table gives an empty list.
                    while (_cursor.moveToNext()) {
                        if (_cursor.isNull(_cursorIndexOfKey)) {
                            tmpKey = null;
                        } else {
                            tmpKey = _cursor.getString(_cursorIndexOfKey);
                        }
                        if (_cursor.isNull(_cursorIndexOfName)) {
                            tmpName = null;
                        } else {
                            tmpName = _cursor.getString(_cursorIndexOfName);
                        }
                        if (_cursor.isNull(_cursorIndexOfAddressV6)) {
                            tmpAddressV6 = null;
                        } else {
                            tmpAddressV6 = _cursor.getString(_cursorIndexOfAddressV6);
                        }
                        if (_cursor.isNull(_cursorIndexOfHostName)) {
                            tmpHostName = null;
                        } else {
                            tmpHostName = _cursor.getString(_cursorIndexOfHostName);
                        }
                        if (_cursor.isNull(_cursorIndexOfAddressV4)) {
                            tmpAddressV4 = null;
                        } else {
                            tmpAddressV4 = _cursor.getString(_cursorIndexOfAddressV4);
                        }
                        int tmpPort = _cursor.getInt(_cursorIndexOfPort);
                        if (_cursor.isNull(_cursorIndexOfStatus)) {
                            tmpStatus = null;
                        } else {
                            tmpStatus = _cursor.getString(_cursorIndexOfStatus);
                        }
                        if (_cursor.isNull(_cursorIndexOfProtocol)) {
                            tmpProtocol = null;
                        } else {
                            tmpProtocol = _cursor.getString(_cursorIndexOfProtocol);
                        }
                        double tmpSpeed = _cursor.getDouble(_cursorIndexOfSpeed);
                        if (_cursor.isNull(_cursorIndexOfType)) {
                            tmpType = null;
                        } else {
                            tmpType = _cursor.getString(_cursorIndexOfType);
                        }
                        _result.add(new DnsServer(tmpKey, tmpName, tmpAddressV6, tmpHostName, tmpAddressV4, tmpPort, tmpStatus, tmpProtocol, tmpSpeed, tmpType));
                    }
                    return _result;
                } finally {
                    // The cursor and the pooled query are freed here whether the loop finishes or
                    // throws.
                    _cursor.close();
                    _internalStmt.release();
                }
            }
        }, $completion);
    }

    @Override // server.dao.DnsDao
    public Object insertAll(final ArrayList<DnsServer> servers, Continuation<? super Unit> $completion) {
        // Writes the whole list in one transaction, so either every row is committed or, if any
        // insert throws, none is.
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override // java.util.concurrent.Callable
            public Unit call() throws Exception {
                ServerDaoImpl.this.database.beginTransaction();
                try {
                    // The adapter binds and executes each server in turn on the same statement; an
                    // empty list commits with no rows changed.
                    ServerDaoImpl.this.insertionAdapter.insert(servers);
                    ServerDaoImpl.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    // Without setTransactionSuccessful having run, endTransaction rolls back every
                    // row inserted so far.
                    ServerDaoImpl.this.database.endTransaction();
                }
            }
        }, $completion);
    }
}
