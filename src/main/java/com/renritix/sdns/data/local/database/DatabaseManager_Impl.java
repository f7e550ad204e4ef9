/*
 * Provides the Room database for the single server_info table. createOpenHelper wraps a
 * RoomOpenHelper delegate in the SQLite open helper built by the configured factory. The delegate
 * creates the table and stamps room_master_table, drops it for destructive migrations, and checks
 * the on-disk schema against the expected column map before use. The invalidation tracker watches
 * only server_info. clearAllTables empties it in a transaction, then checkpoints and vacuums.
 * dnsServerDao lazily builds one shared ServerDaoImpl.
 */
package com.renritix.sdns.data.local.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import server.dao.DnsDao;
import server.dao.ServerDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room database for the single server_info table; the schema is declared in the DDL here and
 * checked in onValidateSchema().
 */
public final class DatabaseManager_Impl extends DatabaseManager {
  /**
   * Volatile so the unlocked null check in dnsServerDao sees a fully constructed DAO published by
   * another thread.
   */
  public volatile DnsDao serverDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // Schema version 1; the first string passed after the delegate is the same hash this delegate
    // writes into room_master_table.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Columns and types must match the expected map in onValidateSchema(), or it reports a
        // mismatch for this table.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `server_info` (`key` TEXT NOT NULL, `sName` TEXT NOT NULL, `sV6Address` TEXT NOT NULL, `sHostName` TEXT NOT NULL, `sV4Address` TEXT NOT NULL, `sPort` INTEGER NOT NULL, `sStatus` TEXT NOT NULL, `sProtocol` TEXT NOT NULL, `speed` REAL NOT NULL, `sType` TEXT NOT NULL, PRIMARY KEY(`key`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Fixed row id 42 with INSERT OR REPLACE, so running this again overwrites the hash row
        // instead of failing on the primary key.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b903a17882072c8abed5e9705f238d66')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops the table before each entry of mCallbacks runs onDestructiveMigration(_db); any
        // stored server rows are lost.
        _db.execSQL("DROP TABLE IF EXISTS `server_info`");
        // With no registered callbacks the list is null and the loop is skipped.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // Forwards creation to every registered callback in list order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before internalInitInvalidationTracker and the mCallbacks entries run,
        // so those steps see the opened database.
        DatabaseManager_Impl.this.mDatabase = _db;
        DatabaseManager_Impl.this.internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Nothing is needed after a migration here.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes Room's FTS sync triggers before any migration runs.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Compares the expected server_info schema with the one found in the database.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsServerInfo = new HashMap<String, TableInfo.Column>(10);
        // Fourth argument is the primary key position: 1 marks key as the only key column, and
        // every other column uses 0.
        _columnsServerInfo.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, 1));
        _columnsServerInfo.put("sName", new TableInfo.Column("sName", "TEXT", true, 0, null, 1));
        _columnsServerInfo.put("sV6Address", new TableInfo.Column("sV6Address", "TEXT", true, 0, null, 1));
        _columnsServerInfo.put("sHostName", new TableInfo.Column("sHostName", "TEXT", true, 0, null, 1));
        _columnsServerInfo.put("sV4Address", new TableInfo.Column("sV4Address", "TEXT", true, 0, null, 1));
        _columnsServerInfo.put("sPort", new TableInfo.Column("sPort", "INTEGER", true, 0, null, 1));
        _columnsServerInfo.put("sStatus", new TableInfo.Column("sStatus", "TEXT", true, 0, null, 1));
        _columnsServerInfo.put("sProtocol", new TableInfo.Column("sProtocol", "TEXT", true, 0, null, 1));
        _columnsServerInfo.put("speed", new TableInfo.Column("speed", "REAL", true, 0, null, 1));
        _columnsServerInfo.put("sType", new TableInfo.Column("sType", "TEXT", true, 0, null, 1));
        // Empty foreign key and index sets, so a found table that has any index or foreign key
        // will not compare equal.
        final HashSet<TableInfo.ForeignKey> _foreignKeysServerInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesServerInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoServerInfo = new TableInfo("server_info", _columnsServerInfo, _foreignKeysServerInfo, _indicesServerInfo);
        final TableInfo _existingServerInfo = TableInfo.read(_db, "server_info");
        // For example, if sPort were found as TEXT instead of INTEGER, equals fails and the
        // message lists both the expected and the found schema.
        if (!_infoServerInfo.equals(_existingServerInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "server_info(com.renritix.sdns.data.entity.DnsServer).\n"
                  + " Expected:\n" + _infoServerInfo + "\n"
                  + " Found:\n" + _existingServerInfo);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "b903a17882072c8abed5e9705f238d66", "18628ac353516a46711a2b70133e48c2");
    // The database file name comes from config, and the RoomOpenHelper above receives the create,
    // open and migrate events.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public androidx.room.InvalidationTracker createInvalidationTracker() {
    // No shadow tables or views, so server_info is the only tracked table.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new androidx.room.InvalidationTracker(this, _shadowTablesMap, _viewTables, "server_info");
  }

  @Override
  public void clearAllTables() {
    // Checks that this is not being called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `server_info`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after the transaction ends, so the checkpoint moves the committed delete from the
      // write-ahead log into the main file; the returned cursor is closed at once.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction is
      // still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // DnsDao is mapped to the converter classes that ServerDaoImpl reports it needs.
    _typeConvertersMap.put(DnsDao.class, ServerDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs or auto-migrations are defined.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return Arrays.asList();
  }

  @Override
  public DnsDao dnsServerDao() {
    // Fast path without locking once the DAO exists.
    if (serverDao != null) {
      return serverDao;
    } else {
      synchronized(this) {
        // Checked again under the lock so two racing threads still create only one ServerDaoImpl.
        if(serverDao == null) {
          serverDao = new ServerDaoImpl(this);
        }
        return serverDao;
      }
    }
  }
}
