/*
 * Persists logged DNS queries in the DnsQuery table through Room and reads them back either once
 * or as LiveData. The writes insert, insertAll, update and clear each open their own transaction
 * around a statement helper built in the constructor. Three shared converters handle the record
 * type, the response source name and the response list. getCount and getQueriesPage query at once
 * on the calling thread. The four LiveData methods bind their arguments up front and give Room a
 * Callable that reruns that same bound query whenever the DnsQuery table changes. Every read
 * decodes rows into DnsQuery the same column-by-column way.
 */
package app.dns.storage;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import upstream.ResponseSourceHolder;

import converter.DnsRecordTypeConverter;
import converter.ResponseSourceConverter;
import converter.StringListConverter;

import model.DnsQuery;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.minidns.record.Record.TYPE;

@SuppressWarnings("unchecked")
public final class DnsQueryDaoImpl implements DnsQueryDao {
    public final RoomDatabase __db;

    public final EntityInsertionAdapter<DnsQuery> __insertionAdapterOfDnsQuery;

    public final EntityDeletionOrUpdateAdapter<DnsQuery> __deletionAdapterOfDnsQuery;

    public final EntityDeletionOrUpdateAdapter<DnsQuery> __updateAdapterOfDnsQuery;

    public final SharedSQLiteStatement __preparedStmtOfClear;

    /**
     * Maps the record type to an integer column for every write and back with fromInt for every
     * read; both directions must agree or stored rows decode to the wrong type.
     */
    public final DnsRecordTypeConverter __dnsRecordTypeConverter = new DnsRecordTypeConverter();

    /**
     * Stores the response source by name; the filter queries compare that column to the literals
     * 'UPSTREAM', 'CACHE', 'LOCALRESOLVER', 'CACHE_AND_LOCALRESOLVER' and 'OTHER', so rows only
     * pass a filter when toName yields one of those strings.
     */
    public final ResponseSourceConverter __responseSourceConverter = new ResponseSourceConverter();

    /**
     * Packs the list of response strings into one text column; a null result is stored as SQL
     * NULL.
     */
    public final StringListConverter __stringListConverter = new StringListConverter();

    public DnsQueryDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfDnsQuery = new EntityInsertionAdapter<DnsQuery>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns a bound id of 0 into NULL, so a new DnsQuery with id 0 is not
                // stored under 0, while any other id is written as given; OR ABORT makes a
                // conflicting id throw instead of replacing the row.
                return "INSERT OR ABORT INTO `DnsQuery` (`id`,`type`,`name`,`askedServer`,`responseSource`,`questionTime`,`responseTime`,`responses`,`isHostBlockedByDnsServer`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, DnsQuery value) {
                // Bound as-is; the nullif in the SQL does the 0 handling, e.g. id 0 becomes NULL
                // and id 42 stays 42.
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, __dnsRecordTypeConverter.toInt(value.getType()));
                if (value.getName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getName());
                }
                if (value.getAskedServer() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getAskedServer());
                }
                final String _tmp = __responseSourceConverter.toName(value.getResponseSource());
                if (_tmp == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, _tmp);
                }
                // Both times are written as plain longs; the filter queries read responseTime > 0
                // as the sign of an upstream answer.
                stmt.bindLong(6, value.getQuestionTime());
                stmt.bindLong(7, value.getResponseTime());
                final String _tmp_1 = __stringListConverter.toJson(value.getResponses());
                if (_tmp_1 == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, _tmp_1);
                }
                // SQLite has no boolean column type, so the flag is stored as 1 or 0; readers
                // treat any nonzero value as true.
                final int _tmp_2 = value.isHostBlockedByDnsServer() ? 1 : 0;
                stmt.bindLong(9, _tmp_2);
            }
        };
        this.__deletionAdapterOfDnsQuery = new EntityDeletionOrUpdateAdapter<DnsQuery>(__db) {
            @Override
            public String createQuery() {
                // Deletion matches on id alone, so the other fields of the passed entity are
                // ignored.
                return "DELETE FROM `DnsQuery` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, DnsQuery value) {
                stmt.bindLong(1, value.getId());
            }
        };
        this.__updateAdapterOfDnsQuery = new EntityDeletionOrUpdateAdapter<DnsQuery>(__db) {
            @Override
            public String createQuery() {
                // Every column is rewritten, id included, and the row is found by id; the id is
                // bound twice so the key stays the same.
                return "UPDATE OR ABORT `DnsQuery` SET `id` = ?,`type` = ?,`name` = ?,`askedServer` = ?,`responseSource` = ?,`questionTime` = ?,`responseTime` = ?,`responses` = ?,`isHostBlockedByDnsServer` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, DnsQuery value) {
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, __dnsRecordTypeConverter.toInt(value.getType()));
                if (value.getName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getName());
                }
                if (value.getAskedServer() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getAskedServer());
                }
                final String _tmp = __responseSourceConverter.toName(value.getResponseSource());
                if (_tmp == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, _tmp);
                }
                stmt.bindLong(6, value.getQuestionTime());
                stmt.bindLong(7, value.getResponseTime());
                final String _tmp_1 = __stringListConverter.toJson(value.getResponses());
                if (_tmp_1 == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, _tmp_1);
                }
                final int _tmp_2 = value.isHostBlockedByDnsServer() ? 1 : 0;
                stmt.bindLong(9, _tmp_2);
                // Placeholder 10 is the WHERE id; if no row has this id the statement changes
                // nothing and raises no error.
                stmt.bindLong(10, value.getId());
            }
        };
        this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM DnsQuery";
                return _query;
            }
        };
    }

    @Override
    public void clear() {
        this.__db.assertNotSuspendingTransaction();
        // acquire reuses the one compiled DELETE; release in finally returns it even when the
        // delete throws.
        final SupportSQLiteStatement _stmt = this.__preparedStmtOfClear.acquire();
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            // If executeUpdateDelete throws, this is skipped and endTransaction rolls the delete
            // back.
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfClear.release(_stmt);
        }
    }

    @Override
    public void insertAll(List<DnsQuery> dnsQueries) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // One transaction for the list: an aborted insert skips setTransactionSuccessful, so
            // none of the queries in the list is kept.
            this.__insertionAdapterOfDnsQuery.insert(dnsQueries);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void insert(DnsQuery dnsQuery) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // A lone insert still runs in a transaction, so an abort leaves the table untouched
            // and the exception reaches the caller.
            this.__insertionAdapterOfDnsQuery.insert(dnsQuery);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void update(DnsQuery dnsQuery) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // handle binds and runs the UPDATE; the row count it returns is not passed on, so a
            // missing id looks the same as a success to the caller.
            this.__updateAdapterOfDnsQuery.handle(dnsQuery);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public LiveData<List<DnsQuery>> getAllQueries() {
        final String _sql = "SELECT * FROM DnsQuery";
        // Acquired once and reused by every run of the Callable; it is released only in finalize,
        // not after each query.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Room observes the DnsQuery table and, while the LiveData has active observers, reruns
        // call() on its query executor after each change there; false means the query is not
        // wrapped in a transaction.
        return __db.getInvalidationTracker().createLiveData(new String[] {"DnsQuery"}, false, new Callable<List<DnsQuery>>() {
            @Override
            public List<DnsQuery> call() throws Exception {
                // Each run opens a fresh cursor on the same bound statement and closes it in
                // finally; the statement itself stays held.
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfAskedServer = CursorUtil.getColumnIndexOrThrow(_cursor, "askedServer");
                    final int _cursorIndexOfResponseSource = CursorUtil.getColumnIndexOrThrow(_cursor, "responseSource");
                    final int _cursorIndexOfQuestionTime = CursorUtil.getColumnIndexOrThrow(_cursor, "questionTime");
                    final int _cursorIndexOfResponseTime = CursorUtil.getColumnIndexOrThrow(_cursor, "responseTime");
                    final int _cursorIndexOfResponses = CursorUtil.getColumnIndexOrThrow(_cursor, "responses");
                    final int _cursorIndexOfHostBlockedByDnsServer = CursorUtil.getColumnIndexOrThrow(_cursor, "isHostBlockedByDnsServer");
                    // Presized to the row count; no matching rows yield an empty list rather than
                    // null.
                    final java.util.List<DnsQuery> _result = new java.util.ArrayList<DnsQuery>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final DnsQuery _item;
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final TYPE _tmpType;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfType);
                        // The stored integer goes back through the same converter that wrote it in
                        // the insert and update adapters.
                        _tmpType = __dnsRecordTypeConverter.fromInt(_tmp);
                        final String _tmpName;
                        if (_cursor.isNull(_cursorIndexOfName)) {
                            _tmpName = null;
                        } else {
                            _tmpName = _cursor.getString(_cursorIndexOfName);
                        }
                        final String _tmpAskedServer;
                        if (_cursor.isNull(_cursorIndexOfAskedServer)) {
                            _tmpAskedServer = null;
                        } else {
                            _tmpAskedServer = _cursor.getString(_cursorIndexOfAskedServer);
                        }
                        final ResponseSourceHolder.Source _tmpResponseSource;
                        final String _tmp_1;
                        if (_cursor.isNull(_cursorIndexOfResponseSource)) {
                            _tmp_1 = null;
                        } else {
                            _tmp_1 = _cursor.getString(_cursorIndexOfResponseSource);
                        }
                        // A NULL responseSource column is handed to fromName as null, so the
                        // entity gets whatever the converter returns for null.
                        _tmpResponseSource = __responseSourceConverter.fromName(_tmp_1);
                        final long _tmpQuestionTime;
                        _tmpQuestionTime = _cursor.getLong(_cursorIndexOfQuestionTime);
                        final long _tmpResponseTime;
                        _tmpResponseTime = _cursor.getLong(_cursorIndexOfResponseTime);
                        final List<String> _tmpResponses;
                        final String _tmp_2;
                        if (_cursor.isNull(_cursorIndexOfResponses)) {
                            _tmp_2 = null;
                        } else {
                            _tmp_2 = _cursor.getString(_cursorIndexOfResponses);
                        }
                        // A NULL responses column likewise reaches fromJson as null.
                        _tmpResponses = __stringListConverter.fromJson(_tmp_2);
                        final boolean _tmpIsHostBlockedByDnsServer;
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfHostBlockedByDnsServer);
                        // Any nonzero stored value counts as blocked, matching the 1/0 written by
                        // the adapters.
                        _tmpIsHostBlockedByDnsServer = _tmp_3 != 0;
                        _item = new DnsQuery(_tmpId,_tmpType,_tmpName,_tmpAskedServer,_tmpResponseSource,_tmpQuestionTime,_tmpResponseTime,_tmpResponses,_tmpIsHostBlockedByDnsServer);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            public void finalize() {
                // Returns the pooled statement once the Callable is finalized; until then the
                // bound query stays alive for reruns.
                _statement.release();
            }
        });
    }

    @Override
    public LiveData<List<DnsQuery>> getFilteredQueries(boolean showUpstream, boolean showCache,
            boolean showLocal, boolean showUpstreamPending) {
        // Each placeholder gates one response source: UPSTREAM rows need showUpstream, or
        // showUpstreamPending together with responseTime > 0; CACHE needs showCache; LOCALRESOLVER
        // needs showLocal; CACHE_AND_LOCALRESOLVER needs showCache or showLocal; OTHER follows
        // showUpstream.
        final String _sql = "SELECT * FROM DnsQuery WHERE (responseSource='UPSTREAM' AND (?=1 OR (?=1 AND responseTime>0))) OR (responseSource='CACHE' AND ?=1) OR (responseSource='LOCALRESOLVER' AND ?=1) OR (responseSource='CACHE_AND_LOCALRESOLVER' AND (?=1 OR ?=1)) OR (responseSource='OTHER' AND ?=1)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 7);
        // Placeholders are bound in SQL order, not parameter order, so some flags are bound twice.
        // Example: showUpstream false, showUpstreamPending true, showCache true, showLocal false
        // keeps UPSTREAM rows whose responseTime is above 0, all CACHE rows and all
        // CACHE_AND_LOCALRESOLVER rows, and drops LOCALRESOLVER and OTHER rows.
        int _argIndex = 1;
        final int _tmp = showUpstream ? 1 : 0;
        _statement.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        // Placeholder 2 is showUpstreamPending, paired in SQL with responseTime > 0 inside the
        // UPSTREAM clause.
        final int _tmp_1 = showUpstreamPending ? 1 : 0;
        _statement.bindLong(_argIndex, _tmp_1);
        _argIndex = 3;
        final int _tmp_2 = showCache ? 1 : 0;
        _statement.bindLong(_argIndex, _tmp_2);
        _argIndex = 4;
        final int _tmp_3 = showLocal ? 1 : 0;
        _statement.bindLong(_argIndex, _tmp_3);
        _argIndex = 5;
        // Placeholders 5 and 6 repeat showCache and showLocal for the CACHE_AND_LOCALRESOLVER
        // clause, so such a row shows when either flag is on.
        final int _tmp_4 = showCache ? 1 : 0;
        _statement.bindLong(_argIndex, _tmp_4);
        _argIndex = 6;
        final int _tmp_5 = showLocal ? 1 : 0;
        _statement.bindLong(_argIndex, _tmp_5);
        _argIndex = 7;
        // Placeholder 7 reuses showUpstream, so OTHER rows appear and disappear with plain
        // upstream rows.
        final int _tmp_6 = showUpstream ? 1 : 0;
        _statement.bindLong(_argIndex, _tmp_6);
        // The flags are fixed at this call; changing a filter needs a new call and a new LiveData,
        // since reruns only repeat these bindings.
        return __db.getInvalidationTracker().createLiveData(new String[] {"DnsQuery"}, false, new Callable<List<DnsQuery>>() {
            @Override
            public List<DnsQuery> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfAskedServer = CursorUtil.getColumnIndexOrThrow(_cursor, "askedServer");
                    final int _cursorIndexOfResponseSource = CursorUtil.getColumnIndexOrThrow(_cursor, "responseSource");
                    final int _cursorIndexOfQuestionTime = CursorUtil.getColumnIndexOrThrow(_cursor, "questionTime");
                    final int _cursorIndexOfResponseTime = CursorUtil.getColumnIndexOrThrow(_cursor, "responseTime");
                    final int _cursorIndexOfResponses = CursorUtil.getColumnIndexOrThrow(_cursor, "responses");
                    final int _cursorIndexOfHostBlockedByDnsServer = CursorUtil.getColumnIndexOrThrow(_cursor, "isHostBlockedByDnsServer");
                    final java.util.List<DnsQuery> _result = new java.util.ArrayList<DnsQuery>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final DnsQuery _item;
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final TYPE _tmpType;
                        // Counters start at _tmp_7 because _tmp to _tmp_6 already hold the bound
                        // flags in the enclosing method.
                        final int _tmp_7;
                        _tmp_7 = _cursor.getInt(_cursorIndexOfType);
                        _tmpType = __dnsRecordTypeConverter.fromInt(_tmp_7);
                        final String _tmpName;
                        if (_cursor.isNull(_cursorIndexOfName)) {
                            _tmpName = null;
                        } else {
                            _tmpName = _cursor.getString(_cursorIndexOfName);
                        }
                        final String _tmpAskedServer;
                        if (_cursor.isNull(_cursorIndexOfAskedServer)) {
                            _tmpAskedServer = null;
                        } else {
                            _tmpAskedServer = _cursor.getString(_cursorIndexOfAskedServer);
                        }
                        final ResponseSourceHolder.Source _tmpResponseSource;
                        final String _tmp_8;
                        if (_cursor.isNull(_cursorIndexOfResponseSource)) {
                            _tmp_8 = null;
                        } else {
                            _tmp_8 = _cursor.getString(_cursorIndexOfResponseSource);
                        }
                        _tmpResponseSource = __responseSourceConverter.fromName(_tmp_8);
                        final long _tmpQuestionTime;
                        _tmpQuestionTime = _cursor.getLong(_cursorIndexOfQuestionTime);
                        final long _tmpResponseTime;
                        _tmpResponseTime = _cursor.getLong(_cursorIndexOfResponseTime);
                        final List<String> _tmpResponses;
                        final String _tmp_9;
                        if (_cursor.isNull(_cursorIndexOfResponses)) {
                            _tmp_9 = null;
                        } else {
                            _tmp_9 = _cursor.getString(_cursorIndexOfResponses);
                        }
                        _tmpResponses = __stringListConverter.fromJson(_tmp_9);
                        final boolean _tmpIsHostBlockedByDnsServer;
                        final int _tmp_10;
                        _tmp_10 = _cursor.getInt(_cursorIndexOfHostBlockedByDnsServer);
                        _tmpIsHostBlockedByDnsServer = _tmp_10 != 0;
                        _item = new DnsQuery(_tmpId,_tmpType,_tmpName,_tmpAskedServer,_tmpResponseSource,_tmpQuestionTime,_tmpResponseTime,_tmpResponses,_tmpIsHostBlockedByDnsServer);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            public void finalize() {
                // The statement with its seven bound flags is released only here, after the
                // Callable is finalized.
                _statement.release();
            }
        });
    }

    @Override
    public LiveData<List<DnsQuery>> getQueryWhereNameMatch(String name) {
        final String _sql = "SELECT * FROM DnsQuery WHERE name LIKE '%' ||? || '%'";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (name == null) {
            // With a null name the pattern becomes '%' || NULL || '%', which is NULL in SQL, so
            // the LIKE never holds and the LiveData holds an empty list.
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, name);
        }
        // The search text is bound once here; every rerun after a table change repeats the same
        // search.
        return __db.getInvalidationTracker().createLiveData(new String[] {"DnsQuery"}, false, new Callable<List<DnsQuery>>() {
            @Override
            public List<DnsQuery> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfAskedServer = CursorUtil.getColumnIndexOrThrow(_cursor, "askedServer");
                    final int _cursorIndexOfResponseSource = CursorUtil.getColumnIndexOrThrow(_cursor, "responseSource");
                    final int _cursorIndexOfQuestionTime = CursorUtil.getColumnIndexOrThrow(_cursor, "questionTime");
                    final int _cursorIndexOfResponseTime = CursorUtil.getColumnIndexOrThrow(_cursor, "responseTime");
                    final int _cursorIndexOfResponses = CursorUtil.getColumnIndexOrThrow(_cursor, "responses");
                    final int _cursorIndexOfHostBlockedByDnsServer = CursorUtil.getColumnIndexOrThrow(_cursor, "isHostBlockedByDnsServer");
                    final java.util.List<DnsQuery> _result = new java.util.ArrayList<DnsQuery>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final DnsQuery _item;
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final TYPE _tmpType;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfType);
                        _tmpType = __dnsRecordTypeConverter.fromInt(_tmp);
                        final String _tmpName;
                        if (_cursor.isNull(_cursorIndexOfName)) {
                            _tmpName = null;
                        } else {
                            _tmpName = _cursor.getString(_cursorIndexOfName);
                        }
                        final String _tmpAskedServer;
                        if (_cursor.isNull(_cursorIndexOfAskedServer)) {
                            _tmpAskedServer = null;
                        } else {
                            _tmpAskedServer = _cursor.getString(_cursorIndexOfAskedServer);
                        }
                        final ResponseSourceHolder.Source _tmpResponseSource;
                        final String _tmp_1;
                        if (_cursor.isNull(_cursorIndexOfResponseSource)) {
                            _tmp_1 = null;
                        } else {
                            _tmp_1 = _cursor.getString(_cursorIndexOfResponseSource);
                        }
                        _tmpResponseSource = __responseSourceConverter.fromName(_tmp_1);
                        final long _tmpQuestionTime;
                        _tmpQuestionTime = _cursor.getLong(_cursorIndexOfQuestionTime);
                        final long _tmpResponseTime;
                        _tmpResponseTime = _cursor.getLong(_cursorIndexOfResponseTime);
                        final List<String> _tmpResponses;
                        final String _tmp_2;
                        if (_cursor.isNull(_cursorIndexOfResponses)) {
                            _tmp_2 = null;
                        } else {
                            _tmp_2 = _cursor.getString(_cursorIndexOfResponses);
                        }
                        _tmpResponses = __stringListConverter.fromJson(_tmp_2);
                        final boolean _tmpIsHostBlockedByDnsServer;
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfHostBlockedByDnsServer);
                        _tmpIsHostBlockedByDnsServer = _tmp_3 != 0;
                        _item = new DnsQuery(_tmpId,_tmpType,_tmpName,_tmpAskedServer,_tmpResponseSource,_tmpQuestionTime,_tmpResponseTime,_tmpResponses,_tmpIsHostBlockedByDnsServer);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            public void finalize() {
                // Releases the statement bound to the search text when the Callable is finalized.
                _statement.release();
            }
        });
    }

    @Override
    public LiveData<List<DnsQuery>> getFilteredQueriesWhereNameMatch(String name, boolean showUpstream,
            boolean showCache, boolean showLocal, boolean showUpstreamPending) {
        // The outer parentheses group all the source clauses, so the name test applies to every
        // source; AND binds tighter than OR, so the UPSTREAM part still reads as its own clause.
        final String _sql = "SELECT * FROM DnsQuery WHERE (responseSource='UPSTREAM' AND (?=1 OR (?=1 AND responseTime>0)) OR (responseSource='CACHE' AND ?=1) OR (responseSource='LOCALRESOLVER' AND ?=1) OR (responseSource='CACHE_AND_LOCALRESOLVER' AND (?=1 OR ?=1)) OR (responseSource='OTHER' AND ?=1)) AND name LIKE '%' ||? || '%'";
        // Eight placeholders: the seven source flags in the same order as getFilteredQueries, then
        // the name pattern last.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 8);
        int _argIndex = 1;
        final int _tmp = showUpstream ? 1 : 0;
        _statement.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        final int _tmp_1 = showUpstreamPending ? 1 : 0;
        _statement.bindLong(_argIndex, _tmp_1);
        _argIndex = 3;
        final int _tmp_2 = showCache ? 1 : 0;
        _statement.bindLong(_argIndex, _tmp_2);
        _argIndex = 4;
        final int _tmp_3 = showLocal ? 1 : 0;
        _statement.bindLong(_argIndex, _tmp_3);
        _argIndex = 5;
        final int _tmp_4 = showCache ? 1 : 0;
        _statement.bindLong(_argIndex, _tmp_4);
        _argIndex = 6;
        final int _tmp_5 = showLocal ? 1 : 0;
        _statement.bindLong(_argIndex, _tmp_5);
        _argIndex = 7;
        final int _tmp_6 = showUpstream ? 1 : 0;
        _statement.bindLong(_argIndex, _tmp_6);
        // The name is placeholder 8; a null name binds NULL and, as in getQueryWhereNameMatch, no
        // row matches.
        _argIndex = 8;
        if (name == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, name);
        }
        // Bindings are fixed here; each rerun after a change to DnsQuery applies the same name and
        // flags.
        return __db.getInvalidationTracker().createLiveData(new String[] {"DnsQuery"}, false, new Callable<List<DnsQuery>>() {
            @Override
            public List<DnsQuery> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfAskedServer = CursorUtil.getColumnIndexOrThrow(_cursor, "askedServer");
                    final int _cursorIndexOfResponseSource = CursorUtil.getColumnIndexOrThrow(_cursor, "responseSource");
                    final int _cursorIndexOfQuestionTime = CursorUtil.getColumnIndexOrThrow(_cursor, "questionTime");
                    final int _cursorIndexOfResponseTime = CursorUtil.getColumnIndexOrThrow(_cursor, "responseTime");
                    final int _cursorIndexOfResponses = CursorUtil.getColumnIndexOrThrow(_cursor, "responses");
                    final int _cursorIndexOfHostBlockedByDnsServer = CursorUtil.getColumnIndexOrThrow(_cursor, "isHostBlockedByDnsServer");
                    final java.util.List<DnsQuery> _result = new java.util.ArrayList<DnsQuery>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final DnsQuery _item;
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final TYPE _tmpType;
                        final int _tmp_7;
                        _tmp_7 = _cursor.getInt(_cursorIndexOfType);
                        _tmpType = __dnsRecordTypeConverter.fromInt(_tmp_7);
                        final String _tmpName;
                        if (_cursor.isNull(_cursorIndexOfName)) {
                            _tmpName = null;
                        } else {
                            _tmpName = _cursor.getString(_cursorIndexOfName);
                        }
                        final String _tmpAskedServer;
                        if (_cursor.isNull(_cursorIndexOfAskedServer)) {
                            _tmpAskedServer = null;
                        } else {
                            _tmpAskedServer = _cursor.getString(_cursorIndexOfAskedServer);
                        }
                        final ResponseSourceHolder.Source _tmpResponseSource;
                        final String _tmp_8;
                        if (_cursor.isNull(_cursorIndexOfResponseSource)) {
                            _tmp_8 = null;
                        } else {
                            _tmp_8 = _cursor.getString(_cursorIndexOfResponseSource);
                        }
                        _tmpResponseSource = __responseSourceConverter.fromName(_tmp_8);
                        final long _tmpQuestionTime;
                        _tmpQuestionTime = _cursor.getLong(_cursorIndexOfQuestionTime);
                        final long _tmpResponseTime;
                        _tmpResponseTime = _cursor.getLong(_cursorIndexOfResponseTime);
                        final List<String> _tmpResponses;
                        final String _tmp_9;
                        if (_cursor.isNull(_cursorIndexOfResponses)) {
                            _tmp_9 = null;
                        } else {
                            _tmp_9 = _cursor.getString(_cursorIndexOfResponses);
                        }
                        _tmpResponses = __stringListConverter.fromJson(_tmp_9);
                        final boolean _tmpIsHostBlockedByDnsServer;
                        final int _tmp_10;
                        _tmp_10 = _cursor.getInt(_cursorIndexOfHostBlockedByDnsServer);
                        _tmpIsHostBlockedByDnsServer = _tmp_10 != 0;
                        _item = new DnsQuery(_tmpId,_tmpType,_tmpName,_tmpAskedServer,_tmpResponseSource,_tmpQuestionTime,_tmpResponseTime,_tmpResponses,_tmpIsHostBlockedByDnsServer);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            public void finalize() {
                // Releases the statement holding the eight bound values once the Callable is
                // finalized.
                _statement.release();
            }
        });
    }

    @Override
    public int getCount() {
        final String _sql = "SELECT COUNT(*) FROM DnsQuery";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Runs synchronously, so it blocks the calling thread until SQLite answers.
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            // COUNT(*) always gives one row; the fallback of 0 only covers a cursor with no first
            // row.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<DnsQuery> getQueriesPage(long limit, long offset) {
        // Page n of size s is limit s and offset n*s, e.g. limit 50 and offset 100 return up to 50
        // rows starting at the 101st; with no ORDER BY the rows come in whatever order SQLite
        // returns them, and a negative LIMIT in SQLite means no upper bound.
        final String _sql = "SELECT * FROM DnsQuery LIMIT ? OFFSET ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, limit);
        _argIndex = 2;
        _statement.bindLong(_argIndex, offset);
        // Checked after binding but before the query, which then runs on the calling thread.
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfAskedServer = CursorUtil.getColumnIndexOrThrow(_cursor, "askedServer");
            final int _cursorIndexOfResponseSource = CursorUtil.getColumnIndexOrThrow(_cursor, "responseSource");
            final int _cursorIndexOfQuestionTime = CursorUtil.getColumnIndexOrThrow(_cursor, "questionTime");
            final int _cursorIndexOfResponseTime = CursorUtil.getColumnIndexOrThrow(_cursor, "responseTime");
            final int _cursorIndexOfResponses = CursorUtil.getColumnIndexOrThrow(_cursor, "responses");
            final int _cursorIndexOfHostBlockedByDnsServer = CursorUtil.getColumnIndexOrThrow(_cursor, "isHostBlockedByDnsServer");
            // Presized to the rows in this page; an offset past the last row gives an empty list.
            final java.util.List<DnsQuery> _result = new java.util.ArrayList<DnsQuery>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final DnsQuery _item;
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final TYPE _tmpType;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfType);
                _tmpType = __dnsRecordTypeConverter.fromInt(_tmp);
                final String _tmpName;
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _tmpName = null;
                } else {
                    _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                final String _tmpAskedServer;
                if (_cursor.isNull(_cursorIndexOfAskedServer)) {
                    _tmpAskedServer = null;
                } else {
                    _tmpAskedServer = _cursor.getString(_cursorIndexOfAskedServer);
                }
                final ResponseSourceHolder.Source _tmpResponseSource;
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfResponseSource)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfResponseSource);
                }
                _tmpResponseSource = __responseSourceConverter.fromName(_tmp_1);
                final long _tmpQuestionTime;
                _tmpQuestionTime = _cursor.getLong(_cursorIndexOfQuestionTime);
                final long _tmpResponseTime;
                _tmpResponseTime = _cursor.getLong(_cursorIndexOfResponseTime);
                final List<String> _tmpResponses;
                final String _tmp_2;
                if (_cursor.isNull(_cursorIndexOfResponses)) {
                    _tmp_2 = null;
                } else {
                    _tmp_2 = _cursor.getString(_cursorIndexOfResponses);
                }
                _tmpResponses = __stringListConverter.fromJson(_tmp_2);
                final boolean _tmpIsHostBlockedByDnsServer;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfHostBlockedByDnsServer);
                _tmpIsHostBlockedByDnsServer = _tmp_3 != 0;
                _item = new DnsQuery(_tmpId,_tmpType,_tmpName,_tmpAskedServer,_tmpResponseSource,_tmpQuestionTime,_tmpResponseTime,_tmpResponses,_tmpIsHostBlockedByDnsServer);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            // The statement is released right after this single read, unlike the LiveData queries,
            // which hold theirs for reruns.
            _statement.release();
        }
    }

    public static List<Class<?>> getRequiredConverters() {
        // All three converters are created directly as fields, so Room has none to provide.
        return Collections.emptyList();
    }
}
