package storage;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

import app.dns.model.HostSource;
import app.dns.storage.HostSourceDao;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Room DAO for the HostSource table; every write runs inside its own transaction.
 */
public final class HostSourceDaoImpl implements HostSourceDao {
    public final RoomDatabase __db;

    public final EntityInsertionAdapter<HostSource> __insertionAdapterOfHostSource;

    public final SharedSQLiteStatement __preparedStmtOfUpdateUrl;

    public HostSourceDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfHostSource = new EntityInsertionAdapter<HostSource>(__db) {
            @Override
            public String createQuery() {
                // nullif turns an id of 0 into NULL, so a new row gets its id from the table; any
                // other id is kept. OR ABORT makes a conflicting row fail the statement.
                return "INSERT OR ABORT INTO `HostSource` (`name`,`source`,`whitelistSource`,`id`,`enabled`,`ruleCount`,`checksum`) VALUES (?,?,?,nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, HostSource value) {
                // Binding order must follow the column list. Note that getUrl fills the "source"
                // column, and booleans are stored as 1 or 0.
                stmt.bindString(1, value.getName());
                stmt.bindString(2, value.getUrl());
                stmt.bindLong(3, value.getWhitelistSource() ? 1 : 0);
                stmt.bindLong(4, value.getId());
                stmt.bindLong(5, value.getEnabled() ? 1 : 0);
                // A missing rule count or checksum is stored as NULL.
                if (value.getRuleCount() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindLong(6, value.getRuleCount());
                }
                if (value.getChecksum() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getChecksum());
                }
            }
        };
        this.__preparedStmtOfUpdateUrl = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE HostSource SET source = ? WHERE id = ?";
            }
        };
    }

    @Override
    public void insert(Collection<HostSource> sources) {
        // This is a blocking call, so it must not run inside a suspending Room transaction.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // The whole collection goes in one transaction. If any row aborts,
            // setTransactionSuccessful is skipped and none are kept.
            this.__insertionAdapterOfHostSource.insert(sources);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void updateUrl(long id, String url) {
        this.__db.assertNotSuspendingTransaction();
        // The statement is borrowed from a shared pool and must go back in the finally block.
        final SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateUrl.acquire();
        // Parameter 1 is the new source and parameter 2 the row id, matching the query.
        _stmt.bindString(1, url);
        _stmt.bindLong(2, id);
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            // Released after the transaction ends, even when the update throws.
            this.__preparedStmtOfUpdateUrl.release(_stmt);
        }
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
