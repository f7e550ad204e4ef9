/*
 * Stores and reads cached DNS answers in the CachedResponse table through Room. The constructor
 * builds three statement helpers over one RoomDatabase: an insert that writes the name, a numeric
 * record type and the records map as text; a delete keyed on name and type; and a table-wide
 * delete. clear and insertAll each run their write inside their own transaction. getAll reads
 * every row back, decoding the type code and the records text with the same two converter
 * instances used for writing.
 */
package app.dns.storage;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import converter.CacheRecordsConverter;
import converter.DnsRecordTypeConverter;

import cache.CachedResponse;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.minidns.record.Record.TYPE;

@SuppressWarnings("unchecked")
public final class CachedResponseDaoImpl implements CachedResponseDao {
    public final RoomDatabase __db;

    public final EntityInsertionAdapter<CachedResponse> __insertionAdapterOfCachedResponse;

    public final EntityDeletionOrUpdateAdapter<CachedResponse> __deletionAdapterOfCachedResponse;

    public final SharedSQLiteStatement __preparedStmtOfClear;

    /**
     * One instance serves both the insert/delete binding and getAll, so a type written through
     * toInt is read back through the matching fromInt.
     */
    public final DnsRecordTypeConverter __dnsRecordTypeConverter = new DnsRecordTypeConverter();

    /**
     * Turns the Map<String, Long> of records into one text column and back; a null result from
     * toJson is stored as SQL NULL.
     */
    public final CacheRecordsConverter __cacheRecordsConverter = new CacheRecordsConverter();

    public CachedResponseDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfCachedResponse = new EntityInsertionAdapter<CachedResponse>(__db) {
            @Override
            public String createQuery() {
                // With OR ABORT, a row that breaks a table constraint raises an exception instead
                // of replacing the stored entry, and insertAll then rolls back the whole batch.
                return "INSERT OR ABORT INTO `CachedResponse` (`dnsName`,`type`,`records`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, CachedResponse value) {
                if (value.getDnsName() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getDnsName());
                }
                // The type is stored as the converter's integer code, and the delete statement
                // binds the same code, so both rely on one mapping.
                stmt.bindLong(2, __dnsRecordTypeConverter.toInt(value.getType()));
                final String _tmp = __cacheRecordsConverter.toJson(value.getRecords());
                if (_tmp == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, _tmp);
                }
            }
        };
        this.__deletionAdapterOfCachedResponse = new EntityDeletionOrUpdateAdapter<CachedResponse>(__db) {
            @Override
            public String createQuery() {
                // Rows match on the name and type pair; a null name binds NULL, and '= NULL' never
                // matches in SQL, so such an entity deletes nothing.
                return "DELETE FROM `CachedResponse` WHERE `dnsName` = ? AND `type` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, CachedResponse value) {
                if (value.getDnsName() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getDnsName());
                }
                stmt.bindLong(2, __dnsRecordTypeConverter.toInt(value.getType()));
            }
        };
        this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM CachedResponse";
                return _query;
            }
        };
    }

    @Override
    public void clear() {
        this.__db.assertNotSuspendingTransaction();
        // acquire hands out the shared compiled statement, and the release in finally returns it
        // even when the delete throws.
        final SupportSQLiteStatement _stmt = this.__preparedStmtOfClear.acquire();
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            // Success must be marked before endTransaction to commit; if executeUpdateDelete
            // throws, this line is skipped and endTransaction rolls back.
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfClear.release(_stmt);
        }
    }

    @Override
    public void insertAll(List<CachedResponse> cachedResponses) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // All rows share one transaction: if any insert aborts, setTransactionSuccessful is
            // never reached and none of the list is kept.
            this.__insertionAdapterOfCachedResponse.insert(cachedResponses);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public List<CachedResponse> getAll() {
        final String _sql = "SELECT * FROM CachedResponse";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            final int _cursorIndexOfDnsName = CursorUtil.getColumnIndexOrThrow(_cursor, "dnsName");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfRecords = CursorUtil.getColumnIndexOrThrow(_cursor, "records");
            // Presized to the row count; an empty table gives an empty list, not null.
            final java.util.List<CachedResponse> _result = new java.util.ArrayList<CachedResponse>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final CachedResponse _item;
                final String _tmpDnsName;
                if (_cursor.isNull(_cursorIndexOfDnsName)) {
                    _tmpDnsName = null;
                } else {
                    _tmpDnsName = _cursor.getString(_cursorIndexOfDnsName);
                }
                final TYPE _tmpType;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfType);
                _tmpType = __dnsRecordTypeConverter.fromInt(_tmp);
                final Map<String, Long> _tmpRecords;
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfRecords)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfRecords);
                }
                // A NULL records column reaches fromJson as null; the map then holds whatever the
                // converter returns for null.
                _tmpRecords = __cacheRecordsConverter.fromJson(_tmp_1);
                _item = new CachedResponse(_tmpDnsName,_tmpType,_tmpRecords);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Cursor close and query release sit in finally, so a failing row conversion still
            // frees both.
            _cursor.close();
            _statement.release();
        }
    }

    public static List<Class<?>> getRequiredConverters() {
        // Nothing for Room to supply here, since both converters are created directly as fields.
        return Collections.emptyList();
    }
}
