package com.renritix.database;

import g1.p0_2;
import g1.p_2;
import g1.r0_2;
import app.dns.storage.CachedResponseDao;
import app.dns.storage.CachedResponseDaoImpl;
import app.dns.storage.DnsQueryDao;
import app.dns.storage.DnsQueryDaoImpl;
import storage.DnsRuleDao;
import storage.DnsRuleDaoImpl;
import storage.HostSourceDao;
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
    public j1.h_2 h(p_2 config) {
        r0_2 _openCallback = new r0_2(config, new r0_2.a_2(12) {
            @Override
            public void a(j1.g_2 db) {
                // The composite primary key lets one cache row exist per name and record type, so
                // a repeated lookup for the same pair replaces or conflicts rather than adding a
                // row.
                db.o("CREATE TABLE IF NOT EXISTS `CachedResponse` (`dnsName` TEXT NOT NULL, `type` INTEGER NOT NULL, `records` TEXT NOT NULL, PRIMARY KEY(`dnsName`, `type`))");
                db.o("CREATE TABLE IF NOT EXISTS `DnsQuery` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER NOT NULL, `name` TEXT NOT NULL, `askedServer` TEXT, `responseSource` TEXT NOT NULL, `questionTime` INTEGER NOT NULL, `responseTime` INTEGER NOT NULL, `responses` TEXT NOT NULL, `isHostBlockedByDnsServer` INTEGER NOT NULL)");
                // importedFrom may be null, so rules without a host source satisfy the foreign
                // key; rules that reference a HostSource id need that row to exist while foreign
                // keys are on.
                db.o("CREATE TABLE IF NOT EXISTS `DnsRule` (`type` INTEGER NOT NULL, `host` TEXT NOT NULL, `target` TEXT NOT NULL, `ipv6Target` TEXT, `importedFrom` INTEGER, `isWildcard` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `stagingType` INTEGER NOT NULL, FOREIGN KEY(`importedFrom`) REFERENCES `HostSource`(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
                db.o("CREATE INDEX IF NOT EXISTS `index_DnsRule_importedFrom` ON `DnsRule` (`importedFrom`)");
                // A host may appear once per type and stagingType combination; inserting a second
                // rule with the same three values violates this unique index.
                db.o("CREATE UNIQUE INDEX IF NOT EXISTS `index_DnsRule_host_type_stagingType` ON `DnsRule` (`host`, `type`, `stagingType`)");
                db.o("CREATE TABLE IF NOT EXISTS `HostSource` (`name` TEXT NOT NULL, `source` TEXT NOT NULL, `whitelistSource` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `enabled` INTEGER NOT NULL, `ruleCount` INTEGER, `checksum` TEXT)");
                db.o("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The identity hash written here must equal the first hash passed to the open
                // callback below; Room compares them on open to detect a schema that changed
                // without a version bump.
                db.o("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4b8a3541fc27086145381f661dbb9a39')");
            }

            @Override
            public void b(j1.g_2 db) {
                // Tables are dropped in any order here because no foreign key action cascades;
                // afterwards the registered callbacks are told the schema was destroyed.
                db.o("DROP TABLE IF EXISTS `CachedResponse`");
                db.o("DROP TABLE IF EXISTS `DnsQuery`");
                db.o("DROP TABLE IF EXISTS `DnsRule`");
                db.o("DROP TABLE IF EXISTS `HostSource`");
                // The callback list is optional; when it is null no callback runs.
                if (AppDatabase_Impl.this.h != null) {
                    final int _size = AppDatabase_Impl.this.h.size();
                    for (int _i = 0; _i < _size; ++_i) {
                        ((p0_2.b_2) AppDatabase_Impl.this.h.get(_i)).b(db);
                    }
                }
            }

            @Override
            public void c(j1.g_2 db) {
                if (AppDatabase_Impl.this.h != null) {
                    final int _size = AppDatabase_Impl.this.h.size();
                    for (int _i = 0; _i < _size; ++_i) {
                        ((p0_2.b_2) AppDatabase_Impl.this.h.get(_i)).a(db);
                    }
                }
            }

            @Override
            public void d(j1.g_2 db) {
                // The open connection is stored before the callbacks run so code reached from them
                // already sees this database.
                AppDatabase_Impl.this.a = db;
                // Foreign key enforcement is per connection in SQLite and off by default, so it is
                // switched on at every open before the DnsRule to HostSource reference is checked.
                db.o("PRAGMA foreign_keys = ON");
                AppDatabase_Impl.this.w(db);
                if (AppDatabase_Impl.this.h != null) {
                    final int _size = AppDatabase_Impl.this.h.size();
                    for (int _i = 0; _i < _size; ++_i) {
                        ((p0_2.b_2) AppDatabase_Impl.this.h.get(_i)).c(db);
                    }
                }
            }

            @Override
            public void f(j1.g_2 db) {
                i1.c_2.b(db);
            }

            // Compares the schema found in the database with the one the entities expect.
            @Override
            public r0_2.b_2 g(j1.g_2 db) {
                final HashMap<String, i1.g_2.a_2> _columnsCachedResponse = new HashMap<String, i1.g_2.a_2>(3);
                // The fourth argument is the position in the primary key: dnsName is 1 and type is
                // 2, matching PRIMARY KEY(dnsName, type); 0 means the column is not part of the
                // key.
                _columnsCachedResponse.put("dnsName", new i1.g_2.a_2("dnsName", "TEXT", true, 1, null, 1));
                _columnsCachedResponse.put("type", new i1.g_2.a_2("type", "INTEGER", true, 2, null, 1));
                _columnsCachedResponse.put("records", new i1.g_2.a_2("records", "TEXT", true, 0, null, 1));
                final HashSet<i1.g_2.b_2> _foreignKeysCachedResponse = new HashSet<i1.g_2.b_2>(0);
                final HashSet<i1.g_2.d_2> _indicesCachedResponse = new HashSet<i1.g_2.d_2>(0);
                final i1.g_2 _infoCachedResponse = new i1.g_2("CachedResponse", _columnsCachedResponse, _foreignKeysCachedResponse, _indicesCachedResponse);
                final i1.g_2 _existingCachedResponse = i1.g_2.a(db, "CachedResponse");
                if (!_infoCachedResponse.equals(_existingCachedResponse)) {
                    return new r0_2.b_2(false, "CachedResponse(com.renritix.database.entities.CachedResponse).\n Expected:\n" + _infoCachedResponse + "\n Found:\n" + _existingCachedResponse);
                }
                final HashMap<String, i1.g_2.a_2> _columnsDnsQuery = new HashMap<String, i1.g_2.a_2>(9);
                // id is the sole key column, so its position is 1.
                _columnsDnsQuery.put("id", new i1.g_2.a_2("id", "INTEGER", true, 1, null, 1));
                _columnsDnsQuery.put("type", new i1.g_2.a_2("type", "INTEGER", true, 0, null, 1));
                _columnsDnsQuery.put("name", new i1.g_2.a_2("name", "TEXT", true, 0, null, 1));
                // Nullable columns carry false here; they must agree with the absence of NOT NULL
                // in the CREATE statement or validation fails.
                _columnsDnsQuery.put("askedServer", new i1.g_2.a_2("askedServer", "TEXT", false, 0, null, 1));
                _columnsDnsQuery.put("responseSource", new i1.g_2.a_2("responseSource", "TEXT", true, 0, null, 1));
                _columnsDnsQuery.put("questionTime", new i1.g_2.a_2("questionTime", "INTEGER", true, 0, null, 1));
                _columnsDnsQuery.put("responseTime", new i1.g_2.a_2("responseTime", "INTEGER", true, 0, null, 1));
                _columnsDnsQuery.put("responses", new i1.g_2.a_2("responses", "TEXT", true, 0, null, 1));
                _columnsDnsQuery.put("isHostBlockedByDnsServer", new i1.g_2.a_2("isHostBlockedByDnsServer", "INTEGER", true, 0, null, 1));
                final HashSet<i1.g_2.b_2> _foreignKeysDnsQuery = new HashSet<i1.g_2.b_2>(0);
                final HashSet<i1.g_2.d_2> _indicesDnsQuery = new HashSet<i1.g_2.d_2>(0);
                final i1.g_2 _infoDnsQuery = new i1.g_2("DnsQuery", _columnsDnsQuery, _foreignKeysDnsQuery, _indicesDnsQuery);
                final i1.g_2 _existingDnsQuery = i1.g_2.a(db, "DnsQuery");
                if (!_infoDnsQuery.equals(_existingDnsQuery)) {
                    return new r0_2.b_2(false, "DnsQuery(com.renritix.database.entities.DnsQuery).\n Expected:\n" + _infoDnsQuery + "\n Found:\n" + _existingDnsQuery);
                }
                final HashMap<String, i1.g_2.a_2> _columnsDnsRule = new HashMap<String, i1.g_2.a_2>(8);
                _columnsDnsRule.put("type", new i1.g_2.a_2("type", "INTEGER", true, 0, null, 1));
                _columnsDnsRule.put("host", new i1.g_2.a_2("host", "TEXT", true, 0, null, 1));
                _columnsDnsRule.put("target", new i1.g_2.a_2("target", "TEXT", true, 0, null, 1));
                _columnsDnsRule.put("ipv6Target", new i1.g_2.a_2("ipv6Target", "TEXT", false, 0, null, 1));
                _columnsDnsRule.put("importedFrom", new i1.g_2.a_2("importedFrom", "INTEGER", false, 0, null, 1));
                _columnsDnsRule.put("isWildcard", new i1.g_2.a_2("isWildcard", "INTEGER", true, 0, null, 1));
                _columnsDnsRule.put("id", new i1.g_2.a_2("id", "INTEGER", true, 1, null, 1));
                _columnsDnsRule.put("stagingType", new i1.g_2.a_2("stagingType", "INTEGER", true, 0, null, 1));
                final HashSet<i1.g_2.b_2> _foreignKeysDnsRule = new HashSet<i1.g_2.b_2>(1);
                // This must mirror the FOREIGN KEY clause in the CREATE statement, including both
                // NO ACTION rules, or the comparison fails.
                _foreignKeysDnsRule.add(new i1.g_2.b_2("HostSource", "NO ACTION", "NO ACTION", Arrays.asList("importedFrom"), Arrays.asList("id")));
                final HashSet<i1.g_2.d_2> _indicesDnsRule = new HashSet<i1.g_2.d_2>(2);
                _indicesDnsRule.add(new i1.g_2.d_2("index_DnsRule_importedFrom", false, Arrays.asList("importedFrom"), Arrays.asList("ASC")));
                // The column and order lists must stay in the same sequence as the unique index
                // definition: host, type, stagingType, all ascending.
                _indicesDnsRule.add(new i1.g_2.d_2("index_DnsRule_host_type_stagingType", true, Arrays.asList("host", "type", "stagingType"), Arrays.asList("ASC", "ASC", "ASC")));
                final i1.g_2 _infoDnsRule = new i1.g_2("DnsRule", _columnsDnsRule, _foreignKeysDnsRule, _indicesDnsRule);
                final i1.g_2 _existingDnsRule = i1.g_2.a(db, "DnsRule");
                if (!_infoDnsRule.equals(_existingDnsRule)) {
                    return new r0_2.b_2(false, "DnsRule(com.renritix.database.entities.DnsRule).\n Expected:\n" + _infoDnsRule + "\n Found:\n" + _existingDnsRule);
                }
                final HashMap<String, i1.g_2.a_2> _columnsHostSource = new HashMap<String, i1.g_2.a_2>(7);
                _columnsHostSource.put("name", new i1.g_2.a_2("name", "TEXT", true, 0, null, 1));
                _columnsHostSource.put("source", new i1.g_2.a_2("source", "TEXT", true, 0, null, 1));
                _columnsHostSource.put("whitelistSource", new i1.g_2.a_2("whitelistSource", "INTEGER", true, 0, null, 1));
                _columnsHostSource.put("id", new i1.g_2.a_2("id", "INTEGER", true, 1, null, 1));
                _columnsHostSource.put("enabled", new i1.g_2.a_2("enabled", "INTEGER", true, 0, null, 1));
                _columnsHostSource.put("ruleCount", new i1.g_2.a_2("ruleCount", "INTEGER", false, 0, null, 1));
                _columnsHostSource.put("checksum", new i1.g_2.a_2("checksum", "TEXT", false, 0, null, 1));
                final HashSet<i1.g_2.b_2> _foreignKeysHostSource = new HashSet<i1.g_2.b_2>(0);
                final HashSet<i1.g_2.d_2> _indicesHostSource = new HashSet<i1.g_2.d_2>(0);
                final i1.g_2 _infoHostSource = new i1.g_2("HostSource", _columnsHostSource, _foreignKeysHostSource, _indicesHostSource);
                final i1.g_2 _existingHostSource = i1.g_2.a(db, "HostSource");
                if (!_infoHostSource.equals(_existingHostSource)) {
                    return new r0_2.b_2(false, "HostSource(com.renritix.database.entities.HostSource).\n Expected:\n" + _infoHostSource + "\n Found:\n" + _existingHostSource);
                }
                return new r0_2.b_2(true, null);
            }

            @Override
            public void e(j1.g_2 db) {
            }
        }, "4b8a3541fc27086145381f661dbb9a39", "837559081d8cdce5ed26c6814633f95e");
        // Builds the helper configuration from the context and name in config with the callback
        // above, then lets the configured factory create the open helper.
        final j1.h_2.b_2 _sqliteConfig = j1.h_2.b_2.a(config.b).c(config.c).b(_openCallback).a();
        final j1.h_2 _helper = config.a.a(_sqliteConfig);
        return _helper;
    }

    @Override
    public androidx.room.c_2 g() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Lists every table whose changes the invalidation tracker observes; no shadow tables or
        // views exist.
        return new androidx.room.c_2(this, _shadowTablesMap, _viewTables, "CachedResponse", "DnsQuery", "DnsRule", "HostSource");
    }

    @Override
    public List<h1.b_2> j(Map<Class<? extends h1.a_2>, h1.a_2> autoMigrationSpecs) {
        // No automatic migrations are declared, so the list is empty.
        return Arrays.asList(new h1.b_2[0]);
    }

    @Override
    public Set<Class<? extends h1.a_2>> p() {
        final HashSet<Class<? extends h1.a_2>> _specs = new HashSet<Class<? extends h1.a_2>>();
        return _specs;
    }

    @Override
    public Map<Class<?>, List<Class<?>>> q() {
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
