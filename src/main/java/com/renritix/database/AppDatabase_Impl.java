package com.renritix.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import app.dns.storage.CachedResponseDao;
import app.dns.storage.CachedResponseDaoImpl;
import app.dns.storage.DnsQueryDao;
import app.dns.storage.DnsQueryDaoImpl;
import storage.DnsRuleDao;
import storage.DnsRuleDaoImpl;
import app.dns.storage.HostSourceDao;
import storage.HostSourceDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room database implementation for the four entity tables; the open callback's schema version 12
 * and identity hash must match the declared entities, or opening fails validation.
 */
public final class AppDatabase_Impl extends AppDatabase {
    public volatile CachedResponseDao _cachedResponseDao;

    public volatile DnsQueryDao _dnsQueryDao;

    public volatile DnsRuleDao _dnsRuleDao;

    public volatile HostSourceDao _hostSourceDao;

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(12) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // The composite primary key lets one cache row exist per name and record type, so
                // a repeated lookup for the same pair replaces or conflicts rather than adding a
                // row.
                db.execSQL("CREATE TABLE IF NOT EXISTS `CachedResponse` (`dnsName` TEXT NOT NULL, `type` INTEGER NOT NULL, `records` TEXT NOT NULL, PRIMARY KEY(`dnsName`, `type`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `DnsQuery` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER NOT NULL, `name` TEXT NOT NULL, `askedServer` TEXT, `responseSource` TEXT NOT NULL, `questionTime` INTEGER NOT NULL, `responseTime` INTEGER NOT NULL, `responses` TEXT NOT NULL, `isHostBlockedByDnsServer` INTEGER NOT NULL)");
                // importedFrom may be null, so rules without a host source satisfy the foreign
                // key; rules that reference a HostSource id need that row to exist while foreign
                // keys are on.
                db.execSQL("CREATE TABLE IF NOT EXISTS `DnsRule` (`type` INTEGER NOT NULL, `host` TEXT NOT NULL, `target` TEXT NOT NULL, `ipv6Target` TEXT, `importedFrom` INTEGER, `isWildcard` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `stagingType` INTEGER NOT NULL, FOREIGN KEY(`importedFrom`) REFERENCES `HostSource`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_DnsRule_importedFrom` ON `DnsRule` (`importedFrom`)");
                // A host may appear once per type and stagingType combination; inserting a second
                // rule with the same three values violates this unique index.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_DnsRule_host_type_stagingType` ON `DnsRule` (`host`, `type`, `stagingType`)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `HostSource` (`name` TEXT NOT NULL, `source` TEXT NOT NULL, `whitelistSource` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `enabled` INTEGER NOT NULL, `ruleCount` INTEGER, `checksum` TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The identity hash written here must equal the first hash passed to the open
                // callback below; Room compares them on open to detect a schema that changed
                // without a version bump.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4b8a3541fc27086145381f661dbb9a39')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Tables are dropped in any order here because no foreign key action cascades;
                // afterwards the registered callbacks are told the schema was destroyed.
                db.execSQL("DROP TABLE IF EXISTS `CachedResponse`");
                db.execSQL("DROP TABLE IF EXISTS `DnsQuery`");
                db.execSQL("DROP TABLE IF EXISTS `DnsRule`");
                db.execSQL("DROP TABLE IF EXISTS `HostSource`");
                // The callback list is optional; when it is null no callback runs.
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    final int _size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; ++_i) {
                        ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(_i)).onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    final int _size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; ++_i) {
                        ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(_i)).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // The open connection is stored before the callbacks run so code reached from them
                // already sees this database.
                AppDatabase_Impl.this.mDatabase = db;
                // Foreign key enforcement is per connection in SQLite and off by default, so it is
                // switched on at every open before the DnsRule to HostSource reference is checked.
                db.execSQL("PRAGMA foreign_keys = ON");
                AppDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    final int _size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; ++_i) {
                        ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(_i)).onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                DBUtil.dropFtsSyncTriggers(db);
            }

            // Compares the schema found in the database with the one the entities expect.
            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                final HashMap<String, TableInfo.Column> _columnsCachedResponse = new HashMap<String, TableInfo.Column>(3);
                // The fourth argument is the position in the primary key: dnsName is 1 and type is
                // 2, matching PRIMARY KEY(dnsName, type); 0 means the column is not part of the
                // key.
                _columnsCachedResponse.put("dnsName", new TableInfo.Column("dnsName", "TEXT", true, 1, null, 1));
                _columnsCachedResponse.put("type", new TableInfo.Column("type", "INTEGER", true, 2, null, 1));
                _columnsCachedResponse.put("records", new TableInfo.Column("records", "TEXT", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysCachedResponse = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesCachedResponse = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoCachedResponse = new TableInfo("CachedResponse", _columnsCachedResponse, _foreignKeysCachedResponse, _indicesCachedResponse);
                final TableInfo _existingCachedResponse = TableInfo.read(db, "CachedResponse");
                if (!_infoCachedResponse.equals(_existingCachedResponse)) {
                    return new RoomOpenHelper.ValidationResult(false, "CachedResponse(com.renritix.database.entities.CachedResponse).\n Expected:\n" + _infoCachedResponse + "\n Found:\n" + _existingCachedResponse);
                }
                final HashMap<String, TableInfo.Column> _columnsDnsQuery = new HashMap<String, TableInfo.Column>(9);
                // id is the sole key column, so its position is 1.
                _columnsDnsQuery.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsDnsQuery.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
                _columnsDnsQuery.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                // Nullable columns carry false here; they must agree with the absence of NOT NULL
                // in the CREATE statement or validation fails.
                _columnsDnsQuery.put("askedServer", new TableInfo.Column("askedServer", "TEXT", false, 0, null, 1));
                _columnsDnsQuery.put("responseSource", new TableInfo.Column("responseSource", "TEXT", true, 0, null, 1));
                _columnsDnsQuery.put("questionTime", new TableInfo.Column("questionTime", "INTEGER", true, 0, null, 1));
                _columnsDnsQuery.put("responseTime", new TableInfo.Column("responseTime", "INTEGER", true, 0, null, 1));
                _columnsDnsQuery.put("responses", new TableInfo.Column("responses", "TEXT", true, 0, null, 1));
                _columnsDnsQuery.put("isHostBlockedByDnsServer", new TableInfo.Column("isHostBlockedByDnsServer", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysDnsQuery = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesDnsQuery = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoDnsQuery = new TableInfo("DnsQuery", _columnsDnsQuery, _foreignKeysDnsQuery, _indicesDnsQuery);
                final TableInfo _existingDnsQuery = TableInfo.read(db, "DnsQuery");
                if (!_infoDnsQuery.equals(_existingDnsQuery)) {
                    return new RoomOpenHelper.ValidationResult(false, "DnsQuery(com.renritix.database.entities.DnsQuery).\n Expected:\n" + _infoDnsQuery + "\n Found:\n" + _existingDnsQuery);
                }
                final HashMap<String, TableInfo.Column> _columnsDnsRule = new HashMap<String, TableInfo.Column>(8);
                _columnsDnsRule.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
                _columnsDnsRule.put("host", new TableInfo.Column("host", "TEXT", true, 0, null, 1));
                _columnsDnsRule.put("target", new TableInfo.Column("target", "TEXT", true, 0, null, 1));
                _columnsDnsRule.put("ipv6Target", new TableInfo.Column("ipv6Target", "TEXT", false, 0, null, 1));
                _columnsDnsRule.put("importedFrom", new TableInfo.Column("importedFrom", "INTEGER", false, 0, null, 1));
                _columnsDnsRule.put("isWildcard", new TableInfo.Column("isWildcard", "INTEGER", true, 0, null, 1));
                _columnsDnsRule.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsDnsRule.put("stagingType", new TableInfo.Column("stagingType", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysDnsRule = new HashSet<TableInfo.ForeignKey>(1);
                // This must mirror the FOREIGN KEY clause in the CREATE statement, including both
                // NO ACTION rules, or the comparison fails.
                _foreignKeysDnsRule.add(new TableInfo.ForeignKey("HostSource", "NO ACTION", "NO ACTION", Arrays.asList("importedFrom"), Arrays.asList("id")));
                final HashSet<TableInfo.Index> _indicesDnsRule = new HashSet<TableInfo.Index>(2);
                _indicesDnsRule.add(new TableInfo.Index("index_DnsRule_importedFrom", false, Arrays.asList("importedFrom"), Arrays.asList("ASC")));
                // The column and order lists must stay in the same sequence as the unique index
                // definition: host, type, stagingType, all ascending.
                _indicesDnsRule.add(new TableInfo.Index("index_DnsRule_host_type_stagingType", true, Arrays.asList("host", "type", "stagingType"), Arrays.asList("ASC", "ASC", "ASC")));
                final TableInfo _infoDnsRule = new TableInfo("DnsRule", _columnsDnsRule, _foreignKeysDnsRule, _indicesDnsRule);
                final TableInfo _existingDnsRule = TableInfo.read(db, "DnsRule");
                if (!_infoDnsRule.equals(_existingDnsRule)) {
                    return new RoomOpenHelper.ValidationResult(false, "DnsRule(com.renritix.database.entities.DnsRule).\n Expected:\n" + _infoDnsRule + "\n Found:\n" + _existingDnsRule);
                }
                final HashMap<String, TableInfo.Column> _columnsHostSource = new HashMap<String, TableInfo.Column>(7);
                _columnsHostSource.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                _columnsHostSource.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, 1));
                _columnsHostSource.put("whitelistSource", new TableInfo.Column("whitelistSource", "INTEGER", true, 0, null, 1));
                _columnsHostSource.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsHostSource.put("enabled", new TableInfo.Column("enabled", "INTEGER", true, 0, null, 1));
                _columnsHostSource.put("ruleCount", new TableInfo.Column("ruleCount", "INTEGER", false, 0, null, 1));
                _columnsHostSource.put("checksum", new TableInfo.Column("checksum", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysHostSource = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesHostSource = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoHostSource = new TableInfo("HostSource", _columnsHostSource, _foreignKeysHostSource, _indicesHostSource);
                final TableInfo _existingHostSource = TableInfo.read(db, "HostSource");
                if (!_infoHostSource.equals(_existingHostSource)) {
                    return new RoomOpenHelper.ValidationResult(false, "HostSource(com.renritix.database.entities.HostSource).\n Expected:\n" + _infoHostSource + "\n Found:\n" + _existingHostSource);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }
        }, "4b8a3541fc27086145381f661dbb9a39", "837559081d8cdce5ed26c6814633f95e");
        // Builds the helper configuration from the context and name in config with the callback
        // above, then lets the configured factory create the open helper.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
        final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Lists every table whose changes the invalidation tracker observes; no shadow tables or
        // views exist.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "CachedResponse", "DnsQuery", "DnsRule", "HostSource");
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // No automatic migrations are declared, so the list is empty.
        return Arrays.asList(new Migration[0]);
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        final HashSet<Class<? extends AutoMigrationSpec>> _specs = new HashSet<Class<? extends AutoMigrationSpec>>();
        return _specs;
    }

    @Override
    public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Maps each DAO interface to the type converters its implementation declares, so Room can
        // supply them on construction.
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(CachedResponseDao.class, CachedResponseDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(DnsQueryDao.class, DnsQueryDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(DnsRuleDao.class, DnsRuleDaoImpl.getRequiredConverters());
        _typeConvertersMap.put(HostSourceDao.class, HostSourceDaoImpl.getRequiredConverters());
        return _typeConvertersMap;
    }

    /**
     * Double-checked lazy creation: the volatile field gives a fast path, and the synchronized
     * block ensures only one instance is built per database.
     */
    @Override
    public CachedResponseDao getCachedResponseDao() {
        if (_cachedResponseDao != null) {
            return _cachedResponseDao;
        } else {
            synchronized(this) {
                if(_cachedResponseDao == null) {
                    _cachedResponseDao = new CachedResponseDaoImpl(this);
                }
                return _cachedResponseDao;
            }
        }
    }

    @Override
    public DnsQueryDao getDnsQueryDao() {
        if (_dnsQueryDao != null) {
            return _dnsQueryDao;
        } else {
            synchronized(this) {
                if(_dnsQueryDao == null) {
                    _dnsQueryDao = new DnsQueryDaoImpl(this);
                }
                return _dnsQueryDao;
            }
        }
    }

    @Override
    public DnsRuleDao getDnsRuleDao() {
        if (_dnsRuleDao != null) {
            return _dnsRuleDao;
        } else {
            synchronized(this) {
                if(_dnsRuleDao == null) {
                    _dnsRuleDao = new DnsRuleDaoImpl(this);
                }
                return _dnsRuleDao;
            }
        }
    }

    @Override
    public HostSourceDao getHostSourceDao() {
        if (_hostSourceDao != null) {
            return _hostSourceDao;
        } else {
            synchronized(this) {
                if(_hostSourceDao == null) {
                    _hostSourceDao = new HostSourceDaoImpl(this);
                }
                return _hostSourceDao;
            }
        }
    }
}
