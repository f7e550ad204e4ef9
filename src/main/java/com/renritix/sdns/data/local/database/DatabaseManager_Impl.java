package com.renritix.sdns.data.local.database;

import g1.p_2;
import g1.r0_2;

import j1.g_2;
import j1.h_2;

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
 * checked in g().
 */
public final class DatabaseManager_Impl extends DatabaseManager {
  public volatile DnsDao serverDao;

  @Override
  public h_2 h(p_2 config) {
    final r0_2 _openCallback = new r0_2(config, new r0_2.a_2(1) {
      @Override
      public void a(g_2 _db) {
        // Columns and types must match the expected map in g(), or g() reports a mismatch for this
        // table.
        _db.o("CREATE TABLE IF NOT EXISTS `server_info` (`key` TEXT NOT NULL, `sName` TEXT NOT NULL, `sV6Address` TEXT NOT NULL, `sHostName` TEXT NOT NULL, `sV4Address` TEXT NOT NULL, `sPort` INTEGER NOT NULL, `sStatus` TEXT NOT NULL, `sProtocol` TEXT NOT NULL, `speed` REAL NOT NULL, `sType` TEXT NOT NULL, PRIMARY KEY(`key`))");
        _db.o("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must equal the first hash passed to the open callback below; change both
        // together.
        _db.o("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b903a17882072c8abed5e9705f238d66')");
      }

      @Override
      public void b(g_2 _db) {
        // Drops the table before each entry of h runs b(_db); any stored server rows are lost.
        _db.o("DROP TABLE IF EXISTS `server_info`");
        if (h != null) {
          for (int _i = 0, _size = h.size(); _i < _size; _i++) {
            h.get(_i).b(_db);
          }
        }
      }

      @Override
      public void c(g_2 _db) {
        if (h != null) {
          for (int _i = 0, _size = h.size(); _i < _size; _i++) {
            h.get(_i).a(_db);
          }
        }
      }

      @Override
      public void d(g_2 _db) {
        // a is set before w and the h entries run, so those steps see the opened database.
        DatabaseManager_Impl.this.a = _db;
        DatabaseManager_Impl.this.w(_db);
        if (h != null) {
          for (int _i = 0, _size = h.size(); _i < _size; _i++) {
            h.get(_i).c(_db);
          }
        }
      }

      @Override
      public void e(g_2 _db) {
      }

      @Override
      public void f(g_2 _db) {
        i1.c_2.b(_db);
      }

      // Compares the expected server_info schema with the one found in the database.
      @Override
      public r0_2.b_2 g(g_2 _db) {
        final HashMap<String, i1.g_2.a_2> _columnsServerInfo = new HashMap<String, i1.g_2.a_2>(10);
        // key is the only column given 1 in the fourth argument, matching its place as the sole
        // primary key.
        _columnsServerInfo.put("key", new i1.g_2.a_2("key", "TEXT", true, 1, null, 1));
        _columnsServerInfo.put("sName", new i1.g_2.a_2("sName", "TEXT", true, 0, null, 1));
        _columnsServerInfo.put("sV6Address", new i1.g_2.a_2("sV6Address", "TEXT", true, 0, null, 1));
        _columnsServerInfo.put("sHostName", new i1.g_2.a_2("sHostName", "TEXT", true, 0, null, 1));
        _columnsServerInfo.put("sV4Address", new i1.g_2.a_2("sV4Address", "TEXT", true, 0, null, 1));
        _columnsServerInfo.put("sPort", new i1.g_2.a_2("sPort", "INTEGER", true, 0, null, 1));
        _columnsServerInfo.put("sStatus", new i1.g_2.a_2("sStatus", "TEXT", true, 0, null, 1));
        _columnsServerInfo.put("sProtocol", new i1.g_2.a_2("sProtocol", "TEXT", true, 0, null, 1));
        _columnsServerInfo.put("speed", new i1.g_2.a_2("speed", "REAL", true, 0, null, 1));
        _columnsServerInfo.put("sType", new i1.g_2.a_2("sType", "TEXT", true, 0, null, 1));
        final HashSet<i1.g_2.b_2> _foreignKeysServerInfo = new HashSet<i1.g_2.b_2>(0);
        final HashSet<i1.g_2.d_2> _indicesServerInfo = new HashSet<i1.g_2.d_2>(0);
        final i1.g_2 _infoServerInfo = new i1.g_2("server_info", _columnsServerInfo, _foreignKeysServerInfo, _indicesServerInfo);
        final i1.g_2 _existingServerInfo = i1.g_2.a(_db, "server_info");
        // Any difference from the table read from _db returns false, with both descriptions in the
        // message.
        if (!_infoServerInfo.equals(_existingServerInfo)) {
          return new r0_2.b_2(false, "server_info(com.renritix.sdns.data.entity.DnsServer).\n"
                  + " Expected:\n" + _infoServerInfo + "\n"
                  + " Found:\n" + _existingServerInfo);
        }
        return new r0_2.b_2(true, null);
      }
    }, "b903a17882072c8abed5e9705f238d66", "18628ac353516a46711a2b70133e48c2");
    final h_2.b_2 _sqliteConfig = h_2.b_2.a(config.b).c(config.c).b(_openCallback).a();
    final h_2 _helper = config.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  public androidx.room.InvalidationTracker g() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // server_info is the only observed table; a new table would need adding here.
    return new androidx.room.InvalidationTracker(this, _shadowTablesMap, _viewTables, "server_info");
  }

  @Override
  public Map<Class<?>, List<Class<?>>> q() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(DnsDao.class, ServerDaoImpl.emptyTypeList());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends h1.a_2>> p() {
    final HashSet<Class<? extends h1.a_2>> _autoMigrationSpecsSet = new HashSet<Class<? extends h1.a_2>>();
    // Empty: no auto-migration specs are declared.
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<h1.b_2> j(
      final Map<Class<? extends h1.a_2>, h1.a_2> autoMigrationSpecs) {
    // No auto migrations.
    return Arrays.asList();
  }

  @Override
  public DnsDao getDao() {
    // Double-checked locking: volatile makes the new DAO visible to other threads, and only one
    // instance is created per database.
    if (serverDao != null) {
      return serverDao;
    } else {
      synchronized(this) {
        if(serverDao == null) {
          serverDao = new ServerDaoImpl(this);
        }
        return serverDao;
      }
    }
  }
}
